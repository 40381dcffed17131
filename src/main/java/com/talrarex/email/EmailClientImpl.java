/*
 * Adapts MailClient to the platform's EmailClient interface. Each send or create method forwards
 * its arguments unchanged and turns the checked MessagingException into the platform's
 * EmailSendingException. All calls share the one MailClient built in the constructor, so settings
 * applied through setSourceAddress go to that same object.
 */
package com.talrarex.email;

import com.valdador.pwfl.administration.email.EmailSendingException;
import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class EmailClientImpl implements com.valdador.pwfl.administration.email.EmailClient {

    private final MailClient mailClient;

    /**
     * The MailClient is created once per instance from the given configuration and is never
     * replaced, since the field is final.
     */
    public EmailClientImpl(EmailConfiguration emailConfiguration) {
        mailClient = new MailClient(emailConfiguration);
    }

    @Override
    public void sendMessage(String to, String subject, String content, String[] asFilePaths, String[] asFileNames) {
        try {
            mailClient.sendMessage(to, subject, content, asFilePaths, asFileNames);
        } catch (MessagingException e) {
            // The original MessagingException is kept as the cause, so the SMTP or addressing
            // detail stays available to whoever catches the EmailSendingException.
            throw new EmailSendingException("Błąd podczas wysyłania maila", e);
        }
    }

    @Override
    public void sendMessage(String to, String subject, String content, String[] asFilePaths, String[] asFileNames, boolean isHtml) {
        try {
            mailClient.sendMessage(to, subject, content, asFilePaths, asFileNames, isHtml);
        } catch (MessagingException e) {
            throw new EmailSendingException("Błąd podczas wysyłania maila", e);
        }
    }

    @Override
    public void sendMessage(String[] to, String[] cc, String[] bcc, String subject, String content, String[] asFilePaths, String[] asFileNames, boolean isHtml) {
        try {
            mailClient.sendMessage(to, cc, bcc, subject, content, asFilePaths, asFileNames, isHtml);
        } catch (MessagingException e) {
            throw new EmailSendingException("Błąd podczas wysyłania maila", e);
        }
    }

    @Override
    public void sendMessage(MimeMessage mimeMessage) {
        try {
            mailClient.sendMessage(mimeMessage);
        } catch (MessagingException e) {
            throw new EmailSendingException("Błąd podczas wysyłania maila", e);
        }
    }

    @Override
    public MimeMessage createMimeMessage(String[] to, String[] cc, String[] bcc, String subject, String content, String[] asFilePaths, String[] asFileNames, boolean isHtml) {
        // Building a message sends nothing, yet a failure here is reported with the same
        // EmailSendingException and message as a failed send.
        try {
            return mailClient.createMimeMessage(to, cc, bcc, subject, content, asFilePaths, asFileNames, isHtml);
        } catch (MessagingException e) {
            throw new EmailSendingException("Błąd podczas wysyłania maila", e);
        }
    }

    /**
     * This and the remaining methods delegate without a try block, so anything MailClient throws
     * from them reaches the caller unchanged.
     */
    @Override
    public boolean hasSession() {
        return mailClient.hasSession();
    }

    @Override
    public void setSourceAddress(String sourceAddress) {
        mailClient.setSourceAddress(sourceAddress);
    }

    @Override
    public Session getSession() {
        return mailClient.getSession();
    }

    @Override
    public String getUser() {
        return mailClient.getUser();
    }

}
