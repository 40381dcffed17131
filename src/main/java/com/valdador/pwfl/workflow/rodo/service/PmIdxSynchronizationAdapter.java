package com.valdador.pwfl.workflow.rodo.service;

/**
 * Brings the stored copy of a process's variable values (the index table) up to date with the
 * process, e.g. after personal data in the process was changed or removed.
 */
public interface PmIdxSynchronizationAdapter {

    /**
     * Called for one process; its index row is brought up to date.
     */
    void synchronize(String processId);
}
