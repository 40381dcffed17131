package com.valdador.pwfl.administration.email.configuration;

import com.talrarex.security.DesEncrypter;
import com.valdador.pwfl.administration.email.oauth.connection.OAuth2Connection;

import lombok.Getter;
import lombok.Setter;

/**
 * An e-mail account the system sends from: sender address and name, SMTP server and how to log in
 * to it (the password is stored encrypted), copies of every message to fixed recipients, and
 * buffered sending (messages collected and sent every {@code period} ms, a refused one retried
 * after {@code tryAfter} ms up to {@code maxAttempts} tries). One account is the default one.
 */
@Getter
@Setter
public class EmailConfiguration {

    private Long id;
    private String name;
    /**
     * Exactly one account should be marked: getDefaultConfiguration fails on none and on more than
     * one.
     */
    private boolean defaultConfiguration;
    /** The sender's address. */
    private String email;
    /** The name shown next to the sender's address. */
    private String sourceAddress;
    private String mailUser;
    /** The incoming mail server. */
    private String mailServer;
    private String smtpMailServer;
    /**
     * Null when no port is set.
     */
    private Integer smtpPortNumber;
    /** The SMTP login; the mail user logs in when blank. */
    private String smtpUser;
    /** The SMTP password, encrypted with {@link DesEncrypter}. */
    private String userPassword;
    private EmailAuthenticationMethod emailAuthenticationMethod = EmailAuthenticationMethod.NONE;
    private OAuth2Connection oauth2Connection;
    private Boolean useSSL = Boolean.FALSE;
    private Boolean useStartTLS = Boolean.FALSE;
    private Boolean debug = Boolean.FALSE;
    /** Connection and read timeout of the SMTP server in ms. */
    private Integer timeout;
    private Boolean sendCopy = Boolean.FALSE;
    /** Addresses that get a copy of every message, separated by semicolons. */
    private String sendCopyRecipients;
    /**
     * Which field, To, Cc or Bcc, the copy addresses go into.
     */
    private EmailRecipientType sendCopyRecipientsType;
    private Boolean bufferedSender = Boolean.FALSE;
    /** Milliseconds between the sendings of the buffer. */
    private long period = 60000;
    /**
     * Counts every try, the first one included.
     */
    private int maxAttempts = 3;
    /** Milliseconds before a refused message is tried again. */
    private long tryAfter = 60000;

    /**
     * The SMTP password in plain text, or null when none is stored.
     */
    public String getDecryptedUserPassword() {
        // A null password gives null without calling decrypt; an empty stored string is still
        // decrypted.
        return userPassword == null ? null : new DesEncrypter().decrypt(userPassword);
    }
}
