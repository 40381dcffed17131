package com.valdador.pwfl.administration.email.configuration;

/**
 * The field an address is added to: To, Cc or Bcc.
 */
public enum EmailRecipientType {
    TO,
    /**
     * COPY is the Cc field; BLIND_COPY is Bcc, hidden from the other recipients.
     */
    COPY,
    BLIND_COPY
}
