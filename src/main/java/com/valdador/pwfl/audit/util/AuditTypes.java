package com.valdador.pwfl.audit.util;

/**
 * Kinds of events written to the audit log; an audit entry stores the constant's name.
 */
public enum AuditTypes {

    /** The system finished starting; the entry runs from the JVM's start to the end of start-up. */
    AUDIT_SYSTEM_STARTED,

    /** The system is being stopped. */
    AUDIT_SYSTEM_STOPPED,

    /** An e-mail was sent, or sending it failed. */
    AUDIT_SEND_EMAIL
}
