package com.valdador.pwfl.administration.user.security.exception;

/**
 * The e-mail account is missing or lacks what sending needs (server, sender, login).
 */
public class EmailConfigurationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so callers of validateEmailConfiguration need not declare it.
     */
    public EmailConfigurationException(String message) {
        super(message);
    }
}
