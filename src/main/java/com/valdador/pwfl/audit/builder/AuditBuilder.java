package com.valdador.pwfl.audit.builder;

import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.AuditWrapper;
import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.Date;
import java.util.Map;

/**
 * Builds an audit entry of an action that the current user (if any) runs now: the entry starts
 * when the builder is taken with {@link #getInstance()} and stops when it is built, as a success or
 * as a failure.
 */
public class AuditBuilder {

    private final Audit audit = new Audit();

    private AuditBuilder() {
        // The start time is taken here, so getInstance must be called before the audited action
        // runs.
        audit.setStarted(new Date());
        try {
            // If this throws IllegalStateException, the username stays null, which marks an event
            // of the system itself.
            audit.setUsername(UserContext.current().getUser().getUserName());
        } catch (IllegalStateException noUserContext) {
            // an action of the system itself, not of a user
        }
    }

    public static AuditBuilder getInstance() {
        return new AuditBuilder();
    }

    public AuditBuilder type(AuditTypes type) {
        audit.setType(type);
        return this;
    }

    /**
     * Adds the parameters, each value stored as its text.
     */
    public AuditBuilder params(Map<String, ?> params) {
        // A null value is stored as the text "null". A null map throws NullPointerException.
        params.forEach((name, value) -> audit.getParams().put(name, String.valueOf(value)));
        return this;
    }

    public AuditWrapper buildSuccess() {
        return build(true);
    }

    public AuditWrapper buildFailure() {
        return build(false);
    }

    /**
     * Every build shares one Audit, so building twice moves the stop time of both wrappers.
     */
    private AuditWrapper build(boolean success) {
        audit.setSuccess(success);
        audit.setStopped(new Date());
        return new AuditWrapper(audit);
    }
}
