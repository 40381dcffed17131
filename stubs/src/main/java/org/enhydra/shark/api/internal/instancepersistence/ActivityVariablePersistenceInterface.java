// Stand-in for the workflow engine's (Enhydra Shark) persisted activity variable: only the members the project calls.
package org.enhydra.shark.api.internal.instancepersistence;

/**
 * The value of one variable in the context of one activity, as the engine's tables hold it.
 */
public interface ActivityVariablePersistenceInterface {

    void setActivityId(String activityId);

    void setDefinitionId(String definitionId);

    void setValue(Object value);
}
