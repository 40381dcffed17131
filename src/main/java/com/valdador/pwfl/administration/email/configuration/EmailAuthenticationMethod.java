package com.valdador.pwfl.administration.email.configuration;

/**
 * How an e-mail account logs in to its SMTP server: not at all, with the stored password, or
 * with the access token of its OAuth 2 connection.
 */
public enum EmailAuthenticationMethod {
    /**
     * Connects without logging in; a new EmailConfiguration starts with this.
     */
    NONE,
    PASSWORD,
    OAUTH
}
