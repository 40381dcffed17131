/*
 * Tomcat cookie processor that applies the configured SameSite mode and Secure flag to every
 * cookie just before its header is built.
 */
package com.talrarex.security;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.tomcat.util.http.Rfc6265CookieProcessor;

public class PlusWorkflowCookieProcessor extends Rfc6265CookieProcessor {

    @Override
    public String generateHeader(Cookie cookie, HttpServletRequest req) {
        // Both settings are read again on each call, not cached here.
        setSameSiteCookies(SystemProperties.getString(DefinedSystemParameter.SAMESITE_COOKIE_MODE));
        cookie.setSecure(SystemProperties.getBoolean(DefinedSystemParameter.USE_SECURE_COOKIE));

        // The parent builds the header from the state set above, so those steps must come first.
        return super.generateHeader(cookie, req);
    }
}
