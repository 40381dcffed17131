/*
 * Renews the access tokens of the OAuth 2 connections the e-mail accounts log in with.
 * getActiveConnection loads the connection in the current Hibernate session and calls refresh only
 * when the token is blank, has no expiry or expires within EXPIRY_MARGIN. refresh builds the
 * refresh_token grant form, and post sends it to the token endpoint and parses the JSON answer.
 * The new tokens are set on the managed entity, so the transaction writes them on commit; every
 * failure surfaces as ConnectionRefreshException.
 */
package com.valdador.pwfl.administration.email.oauth;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.administration.email.oauth.connection.ConnectionRefreshException;
import com.valdador.pwfl.administration.email.oauth.connection.OAuth2Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the access tokens of the OAuth 2 connections valid: a token that is missing or expires
 * within a minute is renewed with the connection's refresh token at the provider's token endpoint
 * (RFC 6749, section 6) and stored with the connection.
 */
@Service
@Transactional
public class OAuth2Service {

    private static final Logger log = LoggerFactory.getLogger(OAuth2Service.class);

    /** A token this close to its expiry is renewed already. */
    private static final long EXPIRY_MARGIN = 60 * 1000;
    /**
     * Connect and read timeout of the token request in milliseconds, 30 seconds each.
     */
    private static final int TIMEOUT = 30 * 1000;

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Used only to parse token responses.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * The stored state of the connection, with an access token valid for at least a minute.
     *
     * @throws ConnectionRefreshException when the connection does not exist or the provider does
     *         not renew the token
     */
    public synchronized OAuth2Connection getActiveConnection(OAuth2Connection connection) {
        // Reloads by id so that the refresh works on the stored state rather than the caller's
        // copy, which may be detached or stale.
        OAuth2Connection current = (OAuth2Connection) sessionFactory.getCurrentSession()
                .get(OAuth2Connection.class, connection.getId());
        if (current == null) {
            throw new ConnectionRefreshException("There is no OAuth2 connection " + connection.getId());
        }
        Date expiration = current.getAccessTokenExpiration();
        // Example: with an expiry at 100 000 ms, the 60 000 ms margin forces a renewal once the
        // clock passes 40 000 ms.
        if (StringUtils.isBlank(current.getAccessToken()) || expiration == null
                || expiration.getTime() - EXPIRY_MARGIN < System.currentTimeMillis()) {
            // Changes the entity in place; nothing here saves it explicitly, because the managed
            // entity is flushed when the transaction commits.
            refresh(current);
        }
        return current;
    }

    private void refresh(OAuth2Connection connection) {
        if (StringUtils.isBlank(connection.getRefreshToken()) || StringUtils.isBlank(connection.getTokenEndpoint())) {
            throw new ConnectionRefreshException("OAuth2 connection " + connection.getId() + " has no refresh token or token endpoint");
        }
        // Insertion order keeps the form fields in the order they are added here.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "refresh_token");
        form.put("refresh_token", connection.getRefreshToken());
        form.put("client_id", connection.getClientId());
        form.put("client_secret", connection.getDecryptedClientSecret());
        // The time is taken before the request, so network delay can only make the stored expiry
        // earlier, never later.
        long requested = System.currentTimeMillis();
        JsonNode response = post(connection.getTokenEndpoint(), form);

        // path and asText(null) give null both for a missing field and for a JSON null.
        String accessToken = response.path("access_token").asText(null);
        if (StringUtils.isBlank(accessToken)) {
            throw new ConnectionRefreshException("The token endpoint of OAuth2 connection " + connection.getId() + " returned no access token");
        }
        connection.setAccessToken(accessToken);
        // without expires_in the token is renewed again on the next use
        connection.setAccessTokenExpiration(response.hasNonNull("expires_in")
                ? new Date(requested + response.get("expires_in").asLong() * 1000) : null);
        // the provider may rotate the refresh token
        if (StringUtils.isNotBlank(response.path("refresh_token").asText(null))) {
            connection.setRefreshToken(response.get("refresh_token").asText());
        }
        log.info("Access token of OAuth2 connection {} renewed", connection.getId());
    }

    /**
     * Returns the parsed JSON body of a 200 answer; any other outcome is thrown as
     * ConnectionRefreshException.
     */
    private JsonNode post(String endpoint, Map<String, String> form) {
        // Null values are skipped, so a connection with no client secret sends no client_secret
        // field instead of failing in encode.
        String body = form.entrySet().stream()
                .filter(e -> e.getValue() != null)
                .map(e -> encode(e.getKey()) + "=" + encode(e.getValue()))
                .collect(Collectors.joining("&"));
        HttpURLConnection http = null;
        try {
            http = (HttpURLConnection) new URL(endpoint).openConnection();
            http.setRequestMethod("POST");
            http.setConnectTimeout(TIMEOUT);
            http.setReadTimeout(TIMEOUT);
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            http.setRequestProperty("Accept", "application/json");
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = http.getResponseCode();
            // The error stream serves statuses of 400 and above, and can be null, hence the empty
            // fallback.
            InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
            String response = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
            // Anything but 200, including other 2xx or redirect codes, counts as a failure and
            // carries the body in the message.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new ConnectionRefreshException("Token endpoint " + endpoint + " answered " + status + ": " + response);
            }
            // A body that is not JSON raises an IOException, which the catch below also turns into
            // ConnectionRefreshException.
            return objectMapper.readTree(response);
        } catch (IOException e) {
            throw new ConnectionRefreshException("Token endpoint " + endpoint + " could not be reached", e);
        } finally {
            // Runs on every path, so the connection is released after success and failure alike.
            if (http != null) {
                http.disconnect();
            }
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            // Every JVM supports UTF-8, so this exception does not occur in practice.
            throw new IllegalStateException(e);
        }
    }
}
