package com.valdador.pwfl.audit;

import com.valdador.pwfl.util.SpringContext;

/**
 * An audit entry built by {@link com.valdador.pwfl.audit.builder.AuditBuilder} or
 * {@link com.valdador.pwfl.audit.builder.ManualAuditBuilder}, ready to be written to the log.
 */
public class AuditWrapper {

    private final Audit audit;

    public AuditWrapper(Audit audit) {
        this.audit = audit;
    }

    /**
     * Writes the entry to the audit log.
     *
     * @return the id of the stored entry
     */
    public Long log() {
        // Calls go through the Spring bean because only its proxy opens the separate transaction
        // that save needs.
        return SpringContext.getBean(AuditService.class).save(audit);
    }
}
