package com.valdador.pwfl.administration.email.oauth.connection;

import com.talrarex.security.DesEncrypter;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * An OAuth 2 connection of an e-mail account to its provider: the client registered there, the
 * provider's token endpoint, and the refresh token that renews the access token the account logs
 * in with. The client secret is stored encrypted.
 */
@Getter
@Setter
public class OAuth2Connection {

    private Long id;
    /** URL of the provider's token endpoint. */
    private String tokenEndpoint;
    private String clientId;
    /** The client secret, encrypted with {@link DesEncrypter}. */
    private String clientSecret;
    /**
     * Replaced when the provider returns a new one on renewal.
     */
    private String refreshToken;
    /**
     * Renewed by OAuth2Service when blank or within a minute of its expiry.
     */
    private String accessToken;
    /** When the access token expires; unknown when null. */
    private Date accessTokenExpiration;

    /**
     * The client secret in plain text, or null when none is stored.
     */
    public String getDecryptedClientSecret() {
        // Null without calling decrypt; any stored value goes through DesEncrypter.
        return clientSecret == null ? null : new DesEncrypter().decrypt(clientSecret);
    }
}
