package com.valdador.pwfl.administration.email.configuration;

/**
 * No e-mail account is marked as the default one.
 */
public class DefaultConfigurationNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked; thrown by EmailConfigurationService.getDefaultConfiguration when no account is
     * marked.
     */
    public DefaultConfigurationNotFoundException(String message) {
        super(message);
    }
}
