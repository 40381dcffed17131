package com.talrarex.util;

import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.util.FinderFactory;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.hibernate.type.StandardBasicTypes;

/**
 * One task of a process as its history shows it: the process and task (activity) instance ids,
 * the activity definition id and name, the task's state, the user who accepted it, and when it
 * was activated, accepted and finished ("yyyy-MM-dd HH:mm:ss", empty while that has not
 * happened).
 */
@Getter
public class HistoryVariable {

    /**
     * This is the form of activated, accepted and finished.
     */
    static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** The first state of the engine's closed states; states below it are open. */
    private static final long FIRST_CLOSED_STATE = 1000006L;

    private final String processKey;
    private final String activityKey;
    private final String activityDefId;
    private final String activityName;
    private final String state;
    private final String userName;
    private final String activated;
    private final String accepted;
    private final String finished;

    public HistoryVariable(String processKey, String activityKey, String activityDefId, String activityName,
            String state, String userName, String activated, String accepted, String finished) {
        this.processKey = processKey;
        this.activityKey = activityKey;
        this.activityDefId = activityDefId;
        this.activityName = activityName;
        this.state = state;
        this.userName = userName;
        this.activated = activated;
        this.accepted = accepted;
        this.finished = finished;
    }

    /**
     * The tasks the process has had so far, open or closed, in the order they were activated.
     */
    public static HistoryVariable[] getProcessHistory(String processId) {
        SQLBuilder builder = new SQLBuilder();
        // a.oid breaks ties, so tasks activated at the same moment keep a stable order between
        // calls.
        builder.setQuery("SELECT a.id AS id, a.activitydefinitionid AS defid, a.name AS name, s.name AS state,"
                + " a.state AS stateid, a.resourceid AS username, a.activated AS activated, a.accepted AS accepted,"
                + " a.laststatetime AS laststatetime FROM activities a JOIN activitystates s ON s.oid = a.state"
                + " WHERE a.processid = :processId ORDER BY a.activated, a.oid");
        builder.setParameter("processId", processId);
        builder.addScalar("id", StandardBasicTypes.STRING);
        builder.addScalar("defid", StandardBasicTypes.STRING);
        builder.addScalar("name", StandardBasicTypes.STRING);
        builder.addScalar("state", StandardBasicTypes.STRING);
        // Read as BIG_DECIMAL because the loop casts stateid to BigDecimal; another scalar type
        // breaks that cast.
        builder.addScalar("stateid", StandardBasicTypes.BIG_DECIMAL);
        builder.addScalar("username", StandardBasicTypes.STRING);
        // The three times come as epoch milliseconds, and time() casts them to Long.
        builder.addScalar("activated", StandardBasicTypes.LONG);
        builder.addScalar("accepted", StandardBasicTypes.LONG);
        builder.addScalar("laststatetime", StandardBasicTypes.LONG);
        List<Map<String, Object>> rows = FinderFactory.getSQLFinder().find(builder);
        // The array is empty when the process has no tasks or there is no such process.
        HistoryVariable[] history = new HistoryVariable[rows.size()];
        for (int i = 0; i < history.length; i++) {
            Map<String, Object> row = rows.get(i);
            // A task counts as closed only when its state id is FIRST_CLOSED_STATE or above. Only
            // closed tasks take laststatetime as their finish time; open ones get empty text.
            boolean closed = ((BigDecimal) row.get("stateid")).longValue() >= FIRST_CLOSED_STATE;
            history[i] = new HistoryVariable(processId, (String) row.get("id"), (String) row.get("defid"),
                    text(row.get("name")), (String) row.get("state"), text(row.get("username")),
                    time(row.get("activated")), time(row.get("accepted")),
                    closed ? time(row.get("laststatetime")) : "");
        }
        return history;
    }

    private static String text(Object value) {
        // Null becomes empty text, so name and user name are never null.
        return value == null ? "" : value.toString();
    }

    private static String time(Object millis) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe. It formats in
        // the JVM's default time zone.
        return millis == null ? "" : new SimpleDateFormat(DATE_FORMAT).format(new Date((Long) millis));
    }
}
