// Stand-in for the workflow engine's (Enhydra Shark) instance persistence manager: only the members the project calls.
package org.enhydra.shark.api.internal.instancepersistence;

import java.util.List;

import org.enhydra.shark.api.SharkTransaction;

/**
 * Reads and writes process and activity variables in the engine's tables, in the caller's
 * transaction.
 */
public interface PersistentManagerInterface {

    /** The persisted variables of the process among the given variable ids. */
    List<ProcessVariablePersistenceInterface> getProcessVariables(String processId, List<String> variableIds,
            SharkTransaction t) throws PersistenceException;

    ProcessVariablePersistenceInterface createProcessVariable();

    ActivityVariablePersistenceInterface createActivityVariable();

    /** Writes the variable, adding it when it is not persisted yet. */
    void persist(ProcessVariablePersistenceInterface variable, boolean isInitialPersistence, SharkTransaction t)
            throws PersistenceException;

    /** Writes the variable, adding it when it is not persisted yet. */
    void persist(ActivityVariablePersistenceInterface variable, boolean isInitialPersistence, SharkTransaction t)
            throws PersistenceException;
}
