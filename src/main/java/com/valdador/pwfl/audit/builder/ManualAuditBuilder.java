package com.valdador.pwfl.audit.builder;

import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.AuditWrapper;
import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.Date;
import java.util.Map;

/**
 * Builds an audit entry whose every detail the caller gives: type, user, start and stop times,
 * success and parameters. A start or stop time left unset is the time of {@link #build()}.
 */
public class ManualAuditBuilder {

    private final Audit audit = new Audit();

    private ManualAuditBuilder() {
    }

    public static ManualAuditBuilder getInstance() {
        return new ManualAuditBuilder();
    }

    public ManualAuditBuilder type(AuditTypes type) {
        audit.setType(type);
        return this;
    }

    /**
     * An unset username stays null, as for events of the system itself.
     */
    public ManualAuditBuilder username(String username) {
        audit.setUsername(username);
        return this;
    }

    public ManualAuditBuilder started(Date started) {
        audit.setStarted(started);
        return this;
    }

    public ManualAuditBuilder stopped(Date stopped) {
        audit.setStopped(stopped);
        return this;
    }

    /**
     * An unset success stays false, because Audit holds a primitive boolean.
     */
    public ManualAuditBuilder success(boolean success) {
        audit.setSuccess(success);
        return this;
    }

    /**
     * Adds the parameters, each value stored as its text.
     */
    public ManualAuditBuilder params(Map<String, ?> params) {
        // A null value is stored as the text "null". A null map throws NullPointerException.
        params.forEach((name, value) -> audit.getParams().put(name, String.valueOf(value)));
        return this;
    }

    public AuditWrapper build() {
        // Both defaults use one instant, so an entry with neither time set has zero duration.
        Date now = new Date();
        // Only unset times are filled in. Times the caller gave are kept as they are, in whatever
        // order.
        if (audit.getStarted() == null) {
            audit.setStarted(now);
        }
        if (audit.getStopped() == null) {
            audit.setStopped(now);
        }
        return new AuditWrapper(audit);
    }
}
