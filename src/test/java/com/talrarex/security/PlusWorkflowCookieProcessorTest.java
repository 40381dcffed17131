/*
 * Checks that PlusWorkflowCookieProcessor builds the Set-Cookie header from the
 * SAMESITE_COOKIE_MODE and USE_SECURE_COOKIE system parameters rather than from the cookie's own
 * secure flag. The parameter rows exist only inside the try, so later tests see the defaults
 * again.
 */
package com.talrarex.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.test.TestContext;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class PlusWorkflowCookieProcessorTest {

    @Test
    void headerTakesSameSiteAndSecureFromSystemParameters() throws Exception {
        TestContext.start();
        PlusWorkflowCookieProcessor processor = new PlusWorkflowCookieProcessor();
        Cookie cookie = new Cookie("JSESSIONID", "abc");
        cookie.setSecure(true);

        // unset parameters: their defaults, lax and not secure, whatever the cookie asked
        assertEquals("JSESSIONID=abc; SameSite=Lax", processor.generateHeader(cookie, new MockHttpServletRequest()));

        // The lower-case "strict" is written as "SameSite=Strict", and Secure is added although
        // this new cookie never asked for it.
        TestContext.sql("INSERT INTO pm_system_parameter (parameter_key, parameter_value) VALUES (?, ?), (?, ?)",
                "SAMESITE_COOKIE_MODE", "strict", "USE_SECURE_COOKIE", "true");
        try {
            assertEquals("JSESSIONID=abc; Secure; SameSite=Strict",
                    processor.generateHeader(new Cookie("JSESSIONID", "abc"), new MockHttpServletRequest()));
        } finally {
            TestContext.sql("DELETE FROM pm_system_parameter WHERE parameter_key IN (?, ?)",
                    "SAMESITE_COOKIE_MODE", "USE_SECURE_COOKIE");
        }
    }
}
