package com.valdador.pwfl.administration.email.oauth.connection;

/**
 * The access token of an OAuth 2 connection could not be renewed at the provider.
 */
public class ConnectionRefreshException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * For a provider answer that gives no usable token.
     */
    public ConnectionRefreshException(String message) {
        super(message);
    }

    /**
     * Keeps the I/O error when the token endpoint cannot be reached.
     */
    public ConnectionRefreshException(String message, Throwable cause) {
        super(message, cause);
    }
}
