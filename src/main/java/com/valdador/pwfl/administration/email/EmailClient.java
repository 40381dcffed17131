package com.valdador.pwfl.administration.email;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * Sends e-mail from one account, with attachments read from files; a failure is thrown as
 * {@link EmailSendingException}.
 */
public interface EmailClient {

    /**
     * The path and name arrays go with the attachments; the isHtml overload chooses plain text or
     * HTML.
     */
    void sendMessage(String to, String subject, String content, String[] asFilePaths, String[] asFileNames);

    void sendMessage(String to, String subject, String content, String[] asFilePaths, String[] asFileNames, boolean isHtml);

    void sendMessage(String[] to, String[] cc, String[] bcc, String subject, String content, String[] asFilePaths,
            String[] asFileNames, boolean isHtml);

    void sendMessage(MimeMessage mimeMessage);

    /**
     * Builds the message without sending it; sendMessage(MimeMessage) takes its result.
     */
    MimeMessage createMimeMessage(String[] to, String[] cc, String[] bcc, String subject, String content,
            String[] asFilePaths, String[] asFileNames, boolean isHtml);

    /** False when the account names no user, so that nothing can be sent. */
    boolean hasSession();

    /** Sets the name shown next to the sender's address. */
    void setSourceAddress(String sourceAddress);

    Session getSession();

    String getUser();
}
