/*
 * Runs the application's scheduled tasks through ScheduledTasksManager between init and shutdown.
 * It checks the login-change task's category and parameter names, runs the deadline check, then
 * renames a user and verifies the new login in usertable and in a semicolon-separated list held in
 * a scratch table. Every test row and the table carry a per-run suffix and are removed in finally.
 */
package com.talrarex.util.scheduledTasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valdador.pwfl.test.TestEngine;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The application's own scheduled tasks, found by ScheduledTasksManager and run with their
 * parameter values: the deadline check and the change of a user's login.
 */
class ScheduledTasksManagerTest {

    /**
     * A base-36 nanoTime gives a short suffix that differs between runs; the like patterns below
     * find and delete the rows by it.
     */
    private static final String RUN = Long.toString(System.nanoTime(), 36);

    @Test
    void runsTheApplicationsTasksWithTheirNamedValues() throws Exception {
        TestEngine.start();
        ScheduledTasksManager manager = ScheduledTasksManager.getInstance();
        manager.init();
        String oldLogin = "stold_" + RUN;
        String admin = "stadmin_" + RUN;
        String table = "stlist_" + RUN;
        // The admin row exists because the task is given it as currentUserLogin.
        sql("insert into usertable (userid) values ('" + oldLogin + "'), ('" + admin + "')");
        sql("create table " + table + " (users varchar(200))");
        try {
            AdvancedTaskDefinition task = manager.getTask("Zmiana_loginu_uzytkownika",
                    Arrays.asList("oldLogin", "newLogin", "currentUserLogin"));
            assertEquals("System", task.getCategory());
            assertEquals(Arrays.asList("oldLogin", "newLogin", "currentUserLogin"), task.getParameterNames());
            // The deadline check (it only logs the activities past their deadline) returns nothing
            assertNull(manager.run("checkDeadlines", Collections.<String, String>emptyMap()));

            // Three cases: a list holding the old login plus one that only contains it, the old
            // login alone, and a login that only contains it; only whole entries equal to the old
            // login should change.
            sql("insert into " + table + " values ('a;" + oldLogin + ";b;x" + oldLogin + "'), ('" + oldLogin + "'), ('x" + oldLogin + "')");
            Map<String, String> values = new HashMap<String, String>();
            values.put("oldLogin", oldLogin);
            // Padded, mixed-case input shows that the task trims and lowercases the new login.
            values.put("newLogin", " StNew_" + RUN + " ");
            values.put("currentUserLogin", admin);
            assertEquals(true, manager.run("Zmiana_loginu_uzytkownika", values));

            // The new login is lowercased and trimmed; a login only containing the old one stays
            String newLogin = "stnew_" + RUN;
            // Sorted, stadmin_ precedes stnew_, and the old login no longer appears.
            assertEquals(Arrays.asList(admin, newLogin),
                    column("select userid from usertable where userid like '%_" + RUN + "' order by userid"));
            // Ordered by text: the a; list first, then the bare new login, then the untouched
            // xstold_ value.
            assertEquals(Arrays.asList("a;" + newLogin + ";b;x" + oldLogin, newLogin, "x" + oldLogin),
                    column("select users from " + table + " order by users"));
        } finally {
            manager.shutdown();
            sql("drop table " + table);
            sql("delete from usertable where userid like '%_" + RUN + "'");
        }
    }

    private static void sql(String sql) {
        // The callback's result is what doInJdbcConnection returns, and try-with-resources closes
        // the statement even when execute fails.
        TransactionWrapper.get().doInJdbcConnection(connection -> {
            try (Statement statement = connection.createStatement()) {
                return statement.execute(sql);
            }
        });
    }

    private static List<String> column(String sql) {
        return TransactionWrapper.get().doInJdbcConnection(connection -> {
            List<String> values = new ArrayList<String>();
            // Collects the first column as strings in the query's row order; both resources close
            // when the loop ends or fails.
            try (PreparedStatement select = connection.prepareStatement(sql); ResultSet rs = select.executeQuery()) {
                while (rs.next()) {
                    values.add(rs.getString(1));
                }
            }
            return values;
        });
    }
}
