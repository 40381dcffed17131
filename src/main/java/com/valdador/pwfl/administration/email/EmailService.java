package com.valdador.pwfl.administration.email;

import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;

import javax.mail.MessagingException;
import javax.mail.Session;

/**
 * Sends e-mail through the accounts of the e-mail configuration: at once, or through the
 * account's buffer when the account sends buffered.
 */
public interface EmailService {

    /**
     * Sends the message from the account; a failure is audited and reported to the system users
     * whose addresses were refused before it is thrown.
     */
    void send(EmailMessage emailMessage, EmailConfiguration emailConfiguration) throws MessagingException;

    /**
     * A mail session on the default account.
     */
    Session getSession();
}
