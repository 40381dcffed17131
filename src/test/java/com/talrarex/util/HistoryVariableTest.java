/*
 * Checks HistoryVariable.getProcessHistory against two activity rows written straight into the
 * activities table over JDBC for one process. The rows are inserted out of activation order, and
 * one is closed while the other is open. The history is expected sorted by activation time. The
 * closed task gets a state name, a user and formatted accept and finish times, and the open task
 * gets empty strings for all three. The rows are deleted by process id in a finally block, so the
 * random id keeps separate runs apart.
 */
package com.talrarex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.test.TestEngine;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class HistoryVariableTest {

    @Test
    void historyListsTheTasksOfTheProcessInActivationOrderWithTheEndOfClosedOnes() throws Exception {
        TestEngine.start();
        String processId = "hist-" + UUID.randomUUID();
        // The pattern is the same one the accepted and finished strings are asserted in, so
        // parsing here and formatting in the history meet on the same local time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long t1 = format.parse("2024-01-02 08:00:00").getTime();
        long t2 = format.parse("2024-01-02 09:30:00").getTime();
        long t3 = format.parse("2024-01-03 10:15:00").getTime();
        String insert = "INSERT INTO activities (id, activitydefinitionid, processid, pdefname, name, resourceid,"
                + " activated, accepted, laststatetime, state) VALUES (?, ?, ?, 'pkg#1#proc', ?, ?, ?, ?, ?, ?)";
        TransactionWrapper tx = TransactionWrapper.get();
        tx.doInJdbcConnection(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(insert)) {
                // the open task is inserted first but was activated later
                Object[][] rows = { { processId + "-2", "approve", "Approve", null, t3, null, t3, 1000001 },
                        { processId + "-1", "accept", "Accept", "jan", t1, t2, t3, 1000007 } };
                for (Object[] row : rows) {
                    statement.setString(1, (String) row[0]);
                    statement.setString(2, (String) row[1]);
                    statement.setString(3, processId);
                    // Columns after the third are bound by position, with row index i going to
                    // parameter i + 2. Index 2 (name) fills parameter 4 and index 7 (state) fills
                    // parameter 9, while the process id is always parameter 3.
                    for (int i = 2; i < row.length; i++) {
                        // setObject takes the mixed string, null, long and integer values of a row
                        // as they come.
                        statement.setObject(i + 2, row[i]);
                    }
                    statement.executeUpdate();
                }
            }
            return null;
        });
        try {
            HistoryVariable[] history = HistoryVariable.getProcessHistory(processId);

            // history[0] is the row inserted second, because ordering follows activation time (t1
            // before t3), not insert order.
            assertEquals(2, history.length);
            HistoryVariable closed = history[0];
            assertEquals(processId + "-1", closed.getActivityKey());
            assertEquals("accept", closed.getActivityDefId());
            assertEquals("closed.completed", closed.getState());
            assertEquals("jan", closed.getUserName());
            assertEquals("2024-01-02 09:30:00", closed.getAccepted());
            // The finish string comes from laststatetime, which is t3 for the closed row.
            assertEquals("2024-01-03 10:15:00", closed.getFinished());
            HistoryVariable open = history[1];
            assertEquals("open.running", open.getState());
            // A missing user and missing times come back as empty strings, not null.
            assertEquals("", open.getUserName());
            assertEquals("", open.getAccepted());
            assertEquals("", open.getFinished());
        } finally {
            // Runs even when an assertion fails, so no rows of this process id are left behind.
            tx.doInJdbcConnection(connection -> {
                try (PreparedStatement statement = connection.prepareStatement("DELETE FROM activities WHERE processid = ?")) {
                    statement.setString(1, processId);
                    return statement.executeUpdate();
                }
            });
        }
    }
}
