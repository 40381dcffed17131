package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.security.exception.EmailConfigurationException;

import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

/**
 * E-mail to users from the default account: templates in the user's language, with their values
 * filled in.
 */
public interface EmailSupportService {

    /**
     * Whether mail can be addressed to the user at all.
     */
    boolean hasEmailAddress(User user);

    /**
     * The HTML template of the name in the language of the locale, or in no language when there is
     * none in that language.
     */
    InputStream getEmailTemplate(String resourceName, Locale locale);

    /**
     * @throws EmailConfigurationException when there is no default account or it cannot send
     */
    void validateEmailConfiguration() throws EmailConfigurationException;

    /**
     * The user's language, which chooses the language of the template.
     */
    Locale getUserLocale(User user);

    /**
     * Sends the template as HTML, with each key of the values replaced by its value.
     */
    void sendEmail(String emailAddress, String subject, InputStream emailTemplateStream, Map<String, String> params);
}
