package com.valdador.pwfl.administration.email;

/**
 * An e-mail could not be built or sent; wraps the mail error for callers that handle no checked
 * exceptions.
 */
public class EmailSendingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The cause keeps the mail error for logs and for handlers that unwrap it.
     */
    public EmailSendingException(String message, Throwable cause) {
        super(message, cause);
    }
}
