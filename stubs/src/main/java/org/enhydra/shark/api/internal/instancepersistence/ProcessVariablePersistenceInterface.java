// Stand-in for the workflow engine's (Enhydra Shark) persisted process variable: only the members the project calls.
package org.enhydra.shark.api.internal.instancepersistence;

/**
 * The value of one variable of one process instance, as the engine's tables hold it.
 */
public interface ProcessVariablePersistenceInterface {

    void setProcessId(String processId);

    void setDefinitionId(String definitionId);

    void setValue(Object value);
}
