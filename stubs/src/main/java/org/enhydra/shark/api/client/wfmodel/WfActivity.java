// Stand-in for the workflow engine's (Enhydra Shark) activity instance: only the members the project calls.
package org.enhydra.shark.api.client.wfmodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.EngineTables;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

/**
 * One activity instance, read from the activities table on every call. The calls without a
 * transaction run in one of their own.
 */
public class WfActivity {

    private final String processId;
    private final String id;

    public WfActivity(String processId, String id) {
        this.processId = processId;
        this.id = id;
    }

    public String name(SharkTransaction t) throws BaseException {
        return (String) column(t, "a.name");
    }

    /** The state's name, such as open.not_running.not_started or closed.completed. */
    public String state(SharkTransaction t) throws BaseException {
        return (String) column(t, "s.name");
    }

    /** The activity's context: its copy of the process variables, by id. */
    public Map process_context(SharkTransaction t) throws BaseException {
        column(t, "a.id");
        return EngineTables.variables(t, EngineTables.Variables.ACTIVITY, id);
    }

    public Map process_context() throws BaseException {
        return EngineTables.inOwnTransaction(t -> process_context(t));
    }

    /**
     * Sets the activity's result: writes the given variables into its context; the others keep
     * their values. Every key must be a variable of the process's definition, else nothing is
     * written.
     */
    public void set_result(SharkTransaction t, Map result) throws BaseException {
        column(t, "a.id");
        Map<String, ?> variables = EngineTables.processDefinition(t, processId).getAllVariables();
        Map<?, ?> values = new HashMap<Object, Object>(result);
        for (Object variableId : values.keySet()) {
            if (!variables.containsKey(variableId)) {
                throw new BaseException("Process " + processId + " has no variable " + variableId);
            }
        }
        for (Map.Entry<?, ?> value : values.entrySet()) {
            EngineTables.putVariable(t, EngineTables.Variables.ACTIVITY, id, (String) value.getKey(), value.getValue());
        }
    }

    /** The process the activity belongs to. */
    public WfProcess container(SharkTransaction t) throws BaseException {
        column(t, "a.id");
        return new WfProcess(processId);
    }

    /** The activity's assignments, one per assigned user. */
    public WfAssignmentIterator get_iterator_assignment() throws BaseException {
        String[] resources = EngineTables.inOwnTransaction(t -> {
            column(t, "a.id");
            return EngineTables.strings(t, "select resourceid from assignmentstable where activityid = ? order by oid", id);
        });
        List<WfAssignment> assignments = new ArrayList<WfAssignment>();
        for (String resource : resources) {
            assignments.add(new WfAssignment(id, resource));
        }
        return new WfAssignmentIterator(assignments);
    }

    private Object column(SharkTransaction t, String column) throws BaseException {
        Object[] row = EngineTables.row(t, "select " + column + " from activities a join activitystates s"
                + " on s.oid = a.state where a.id = ? and a.processid = ?", id, processId);
        if (row == null) {
            throw new BaseException("Process " + processId + " has no activity " + id);
        }
        return row[0];
    }
}
