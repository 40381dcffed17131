/*
 * Checks that PlusWorkflowListener adds a mock session to SessionManager's sessions when it is
 * created and removes it when it is destroyed.
 */
package com.talrarex.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.listener.PlusWorkflowListener;

import javax.servlet.http.HttpSessionEvent;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

class SessionManagerTest {

    @Test
    void listenerTracksSessionFromCreationToEnd() {
        PlusWorkflowListener listener = new PlusWorkflowListener();
        MockHttpSession session = new MockHttpSession();

        // Only this session's membership is asserted, not the size, since other sessions may
        // already be registered.
        listener.sessionCreated(new HttpSessionEvent(session));
        assertTrue(SessionManager.getSessions().contains(session));

        listener.sessionDestroyed(new HttpSessionEvent(session));
        assertFalse(SessionManager.getSessions().contains(session));
    }
}
