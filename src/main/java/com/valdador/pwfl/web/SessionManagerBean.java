package com.valdador.pwfl.web;

import com.talrarex.util.SessionManager;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Ends users' HTTP sessions; a session belongs to the user named in its "username" attribute,
 * which the login sets.
 */
@Component
public class SessionManagerBean {

    private static final Logger log = LoggerFactory.getLogger(SessionManagerBean.class);

    private static final String USERNAME_ATTRIBUTE = "username";

    /**
     * Invalidates every session of the user.
     *
     * @param ignoreCase whether user names differing only in letter case count as the same
     */
    public void invalidateSession(String username, boolean ignoreCase) {
        int invalidated = 0;
        for (HttpSession session : SessionManager.getSessions()) {
            try {
                String owner = (String) session.getAttribute(USERNAME_ATTRIBUTE);
                // StringUtils equality is null-safe: a session without the attribute matches only
                // a null user name.
                if (ignoreCase ? StringUtils.equalsIgnoreCase(owner, username) : StringUtils.equals(owner, username)) {
                    session.invalidate();
                    invalidated++;
                }
            } catch (IllegalStateException e) {
                // the session ended meanwhile
            }
        }
        log.info("Invalidated {} session(s) of user {}", invalidated, username);
    }
}
