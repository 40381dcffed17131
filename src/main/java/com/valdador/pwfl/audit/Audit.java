package com.valdador.pwfl.audit;

import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One entry of the audit log: what happened, for which user, from when to when, whether it
 * succeeded, and the named parameters of the event.
 */
@Getter
@Setter
@NoArgsConstructor
public class Audit {

    private Long id;
    private AuditTypes type;
    /** The user the event concerns; null for events of the system itself. */
    private String username;
    /**
     * AuditBuilder sets both times itself. ManualAuditBuilder sets an unset time to the moment
     * build() runs.
     */
    private Date started;
    private Date stopped;
    private boolean success;
    /** Parameter values as text, by parameter name. */
    private Map<String, String> params = new HashMap<>();
}
