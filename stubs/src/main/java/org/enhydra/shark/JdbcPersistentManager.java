// Stand-in for the workflow engine (Enhydra Shark): its instance persistence manager over the engine's variable tables.
package org.enhydra.shark;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.internal.instancepersistence.ActivityVariablePersistenceInterface;
import org.enhydra.shark.api.internal.instancepersistence.PersistenceException;
import org.enhydra.shark.api.internal.instancepersistence.PersistentManagerInterface;
import org.enhydra.shark.api.internal.instancepersistence.ProcessVariablePersistenceInterface;

/**
 * Process variables in processdata and activity contexts in activitydata, written in the caller's
 * transaction. Both persist calls add a variable that is missing and overwrite one that exists.
 */
class JdbcPersistentManager implements PersistentManagerInterface {

    @Override
    public List<ProcessVariablePersistenceInterface> getProcessVariables(String processId, List<String> variableIds,
            SharkTransaction t) throws PersistenceException {
        try {
            Map<String, Object> variables = EngineTables.variables(t, EngineTables.Variables.PROCESS, processId);
            List<ProcessVariablePersistenceInterface> result = new ArrayList<ProcessVariablePersistenceInterface>();
            for (String variableId : variableIds) {
                if (variables.containsKey(variableId)) {
                    ProcessVariable variable = new ProcessVariable();
                    variable.setProcessId(processId);
                    variable.setDefinitionId(variableId);
                    variable.setValue(variables.get(variableId));
                    result.add(variable);
                }
            }
            return result;
        } catch (BaseException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public ProcessVariablePersistenceInterface createProcessVariable() {
        return new ProcessVariable();
    }

    @Override
    public ActivityVariablePersistenceInterface createActivityVariable() {
        return new ActivityVariable();
    }

    /**
     * isInitialPersistence is ignored in this stub, so a first write and a later one take the same
     * path. The engine's own persistence manager uses the flag to create a new row instead of
     * looking up an existing one.
     */
    @Override
    public void persist(ProcessVariablePersistenceInterface variable, boolean isInitialPersistence, SharkTransaction t)
            throws PersistenceException {
        ProcessVariable processVariable = (ProcessVariable) variable;
        try {
            EngineTables.putVariable(t, EngineTables.Variables.PROCESS, processVariable.processId,
                    processVariable.definitionId, processVariable.value);
        } catch (BaseException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public void persist(ActivityVariablePersistenceInterface variable, boolean isInitialPersistence, SharkTransaction t)
            throws PersistenceException {
        ActivityVariable activityVariable = (ActivityVariable) variable;
        try {
            EngineTables.putVariable(t, EngineTables.Variables.ACTIVITY, activityVariable.activityId,
                    activityVariable.definitionId, activityVariable.value);
        } catch (BaseException e) {
            throw new PersistenceException(e);
        }
    }

    /** A variable's definition id and value, as both kinds of variable carry them. */
    private static class StoredVariable {
        String definitionId;
        Object value;

        public void setDefinitionId(String definitionId) {
            this.definitionId = definitionId;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }

    private static class ProcessVariable extends StoredVariable implements ProcessVariablePersistenceInterface {
        private String processId;

        @Override
        public void setProcessId(String processId) {
            this.processId = processId;
        }
    }

    private static class ActivityVariable extends StoredVariable implements ActivityVariablePersistenceInterface {
        private String activityId;

        @Override
        public void setActivityId(String activityId) {
            this.activityId = activityId;
        }
    }
}
