package com.talrarex.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.apache.log4j.Logger;

/**
 * The HTTP sessions alive in this application, as the listener reports their creation and end.
 */
public class SessionManager {

    private static final Logger log = Logger.getLogger(SessionManager.class);

    /**
     * A concurrent map, because listener calls and readers come from different threads. Keyed by
     * session id, so a repeated id replaces the entry.
     */
    private static final Map<String, HttpSession> SESSIONS = new ConcurrentHashMap<>();

    private SessionManager() {
    }

    public static void onCreate(HttpSessionEvent event) {
        HttpSession session = event.getSession();
        SESSIONS.put(session.getId(), session);
        log.debug("Session created, " + SESSIONS.size() + " alive");
    }

    public static void onDestroy(HttpSessionEvent event) {
        // An id that is not in the map is ignored.
        SESSIONS.remove(event.getSession().getId());
        log.debug("Session destroyed, " + SESSIONS.size() + " alive");
    }

    /**
     * The sessions alive now.
     */
    public static Collection<HttpSession> getSessions() {
        // A copy, so callers can iterate while sessions come and go. A session in it may end after
        // the copy.
        return new ArrayList<>(SESSIONS.values());
    }
}
