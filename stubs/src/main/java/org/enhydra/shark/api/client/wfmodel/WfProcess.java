// Stand-in for the workflow engine's (Enhydra Shark) process instance: only the members the project calls.
package org.enhydra.shark.api.client.wfmodel;

import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.EngineTables;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

/**
 * One process instance, read from the processes table on every call. The calls without a
 * transaction run in one of their own.
 */
public class WfProcess {

    private final String id;

    public WfProcess(String id) {
        this.id = id;
    }

    public String key() {
        return id;
    }

    public String name(SharkTransaction t) throws BaseException {
        return (String) column(t, "p.name");
    }

    public String name() throws BaseException {
        return EngineTables.inOwnTransaction(t -> name(t));
    }

    public String description() throws BaseException {
        return EngineTables.inOwnTransaction(t -> (String) column(t, "p.description"));
    }

    /** The state's name, such as open.running or closed.completed. */
    public String state(SharkTransaction t) throws BaseException {
        return (String) column(t, "ps.name");
    }

    public String state() throws BaseException {
        return EngineTables.inOwnTransaction(t -> state(t));
    }

    /** The process variables by id. */
    public Map process_context(SharkTransaction t) throws BaseException {
        column(t, "p.id");
        return EngineTables.variables(t, EngineTables.Variables.PROCESS, id);
    }

    public Map process_context() throws BaseException {
        return EngineTables.inOwnTransaction(t -> process_context(t));
    }

    /**
     * Writes the given variables; the others keep their values. Every key must be a variable of the
     * process's definition, else nothing is written.
     */
    public void set_process_context(SharkTransaction t, Map context) throws BaseException {
        Map<String, ?> variables = EngineTables.processDefinition(t, id).getAllVariables();
        Map<?, ?> values = new HashMap<Object, Object>(context);
        for (Object variableId : values.keySet()) {
            if (!variables.containsKey(variableId)) {
                throw new BaseException("Process " + id + " has no variable " + variableId);
            }
        }
        for (Map.Entry<?, ?> value : values.entrySet()) {
            EngineTables.putVariable(t, EngineTables.Variables.PROCESS, id, (String) value.getKey(), value.getValue());
        }
    }

    public void set_process_context(Map context) throws BaseException {
        EngineTables.inOwnTransaction(t -> {
            set_process_context(t, context);
            return null;
        });
    }

    private Object column(SharkTransaction t, String column) throws BaseException {
        Object[] row = EngineTables.row(t, "select " + column + " from processes p join processstates ps"
                + " on ps.oid = p.state where p.id = ?", id);
        if (row == null) {
            throw new BaseException("There is no process " + id);
        }
        return row[0];
    }
}
