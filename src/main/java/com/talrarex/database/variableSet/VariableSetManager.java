package com.talrarex.database.variableSet;

import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Keeps the values of the variables behind a task's dynamic table (a variable set) in the table
 * pm_variableset while the task is worked on, apart from the task's context: one value per
 * process, task and variable, the column's cells joined with ";".
 */
public class VariableSetManager {

    private static final Logger log = Logger.getLogger(VariableSetManager.class);

    private VariableSetManager() {
    }

    /**
     * The kept values of those of the given variables that have one for the task, by variable id;
     * empty when none has.
     */
    public static Map<String, Object> getVariableSetValues(String processId, String activityId, String[] variableIds) {
        // A HashMap, so the order of variableIds is not kept.
        Map<String, Object> values = new HashMap<String, Object>();
        // Returns early, as an empty IN list cannot be bound.
        if (variableIds == null || variableIds.length == 0) {
            return values;
        }
        List<?> rows = TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable<List<?>>) session -> session
                .createSQLQuery("SELECT variableid, value FROM pm_variableset"
                        + " WHERE processid = :processId AND activityid = :activityId AND variableid IN (:variableIds)")
                .setString("processId", processId)
                .setString("activityId", activityId)
                .setParameterList("variableIds", Arrays.asList(variableIds))
                .list());
        // Each row is {variableid, value}. Variables without a kept value are absent from the map,
        // not mapped to null. If a variable has two rows, the later one read wins.
        for (Object row : rows) {
            Object[] columns = (Object[]) row;
            values.put((String) columns[0], columns[1]);
        }
        return values;
    }

    /**
     * Keeps the value of the variable for the task, replacing the one kept before.
     */
    public static void addVariableSetValue(String processId, String activityId, String variableId, String value) {
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
            // Updates first and inserts only when no row matched, which keeps one row per process,
            // task and variable.
            int updated = session.createSQLQuery("UPDATE pm_variableset SET value = :value"
                    + " WHERE processid = :processId AND activityid = :activityId AND variableid = :variableId")
                    .setString("value", value)
                    .setString("processId", processId)
                    .setString("activityId", activityId)
                    .setString("variableId", variableId)
                    .executeUpdate();
            // Zero rows updated means no value was kept before for this process, task and
            // variable.
            if (updated == 0) {
                session.createSQLQuery("INSERT INTO pm_variableset (processid, activityid, variableid, value)"
                        + " VALUES (:processId, :activityId, :variableId, :value)")
                        .setString("processId", processId)
                        .setString("activityId", activityId)
                        .setString("variableId", variableId)
                        .setString("value", value)
                        .executeUpdate();
            }
        });
        log.debug("Variable set value of " + variableId + " kept for task " + activityId + " of process " + processId);
    }
}
