/*
 * Sends mock GET requests through MDCUserActivityServletFilter and then ActiveSessionFilter to a
 * stub servlet, and checks where each request ends up. The get helper rebuilds the request, the
 * response and the reached field on every call, so each assertion reads only the latest request.
 * The servlet records the MDC username and address only when both filters pass the request on.
 * After the chain returns, the MDC username must be gone again.
 */
package com.talrarex.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.license.LicenseAccessor;
import com.valdador.pwfl.test.TestContext;

import javax.servlet.GenericServlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.MDC;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Requests through the two filters of web.xml in their order; with no licence installed the system
 * is blocked.
 */
class ActiveSessionFilterTest {

    private MockHttpServletRequest request;
    private MockHttpServletResponse response;
    /** The MDC values the servlet saw, null when the request did not reach it. */
    private String reached;

    /**
     * Parameters come in name/value pairs, so ("tab", "2") adds tab=2; an odd count fails with an
     * index out of bounds.
     */
    private void get(String path, String user, String... parameterAndValue) throws Exception {
        request = new MockHttpServletRequest("GET", path);
        for (int i = 0; i < parameterAndValue.length; i += 2) {
            request.addParameter(parameterAndValue[i], parameterAndValue[i + 1]);
        }
        request.setRemoteAddr("10.1.2.3");
        // A null user leaves the mock session without a username, which the filters treat as not
        // logged in.
        request.getSession().setAttribute("username", user);
        response = new MockHttpServletResponse();
        // Reset so that a stopped request shows null rather than the value from the previous call.
        reached = null;
        GenericServlet servlet = new GenericServlet() {
            @Override
            public void service(ServletRequest req, ServletResponse res) {
                reached = MDC.get("username") + "@" + MDC.get("userip");
            }
        };
        // The MDC filter comes first, so ActiveSessionFilter and the servlet run with the log
        // context already set.
        new MockFilterChain(servlet, new MDCUserActivityServletFilter(), new ActiveSessionFilter()).doFilter(request, response);
        // The log context is per thread, so the MDC filter must clear it after the chain or the
        // user would leak into the next request.
        assertNull(MDC.get("username"));
    }

    @Test
    void anonymousGoesToLoginAndBlockedLicenceStopsUsersButExcludedPathsPass() throws Exception {
        TestContext.start();
        // Precondition for all the checks below: no licence is installed, so the system is
        // blocked.
        assertTrue(LicenseAccessor.reload().isAllBlocked());

        get("/Tasks.do", null, "tab", "2");
        assertEquals("/Login.do", response.getForwardedUrl());
        // The path plus its query string, "/Tasks.do" + "?tab=2", is kept so the user can be sent
        // back after login.
        assertEquals("/Tasks.do?tab=2", request.getAttribute("redirectUrl"));
        assertNull(reached);

        get("/api/tasks", null);
        // API paths get a plain 401 body instead of a forward to the login page.
        assertEquals(401, response.getStatus());
        assertEquals("User is not logged in!", response.getContentAsString());

        get("/api/authentication/login", null);
        assertNotNull(reached);

        get("/Tasks.do", "admin");
        // Under a blocked licence, admin is forwarded to the licence page, a relative URL with no
        // leading slash.
        assertEquals("License.do", response.getForwardedUrl());
        assertNull(reached);

        get("/License.do", "admin");
        assertNotNull(reached);

        get("/Tasks.do", "jan");
        // Any other logged-in user is forwarded to logout while the licence blocks the system.
        assertEquals("Logout.do", response.getForwardedUrl());
        assertNull(reached);
    }

    @Test
    void logContextHoldsUserAndAddressWhileTheChainRuns() throws Exception {
        TestContext.start();

        get("/License.do", "admin");
        assertEquals("admin@10.1.2.3", reached);

        get("/api/authentication/login", null);
        // Without a session user, the MDC filter puts UNKNOWN_USER in place of the name.
        assertEquals("UNKNOWN_USER@10.1.2.3", reached);
    }
}
