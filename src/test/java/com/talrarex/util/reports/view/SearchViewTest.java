/*
 * Checks that _SearchView reads a saved search, stored as AdvanceSearchVariableTable rows under
 * one view id, as column names, column types and an SQL query. The test inserts a process
 * definition, three processes and three search fields, and grants the user the view right for that
 * definition. It then runs the generated SQL and compares the rows. Cleanup removes the fields,
 * the right, the processes and the definition.
 */
package com.talrarex.util.reports.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.authorization.RightsManager;
import com.valdador.pwfl.test.TestContext;
import com.valdador.pwfl.test.TestEngine;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class SearchViewTest {

    @Test
    void readsTheSavedSearchOfTheViewAsReportRows() throws Exception {
        TestEngine.start();
        String run = UUID.randomUUID().toString().substring(0, 8);
        String def = "view_" + run, user = "viewer-" + run;
        // Right to view processes of this definition, granted to the user below.
        String right = RightTreeBuilder.builder().system().workflow().processes().view().custom(def).build();
        // Keeps view ids between 1,000,000,000 and 1,999,999,999. For example, a remainder of -123
        // gives 123 + 1,000,000,000 = 1,000,000,123.
        long viewId = Math.abs(UUID.randomUUID().getMostSignificantBits() % 1_000_000_000L) + 1_000_000_000L;
        try {
            // The definition's name "pkg#1#<def>" is copied into each process's pdefname by
            // process().
            TestContext.sql("insert into processdefinitions (name, packageid, processdefinitionid, processdefinitionversion)"
                    + " values (?, 'pkg', ?, '1')", "pkg#1#" + def, def);
            // Created times are 2000, 1000 and 3000. "Offer C" does not match the "Order*" filter
            // set below, so only the two Order rows should be returned.
            process(def, "p1-" + run, "Order B", 2000);
            process(def, "p2-" + run, "Order A", 1000);
            process(def, "p3-" + run, "Offer C", 3000);
            TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
                // The procDefId field has no display name and is not active. It only limits the
                // search to this definition, which is why it is not among the columns checked
                // below.
                session.save(field(viewId, "procDefId", null, def, null, "0"));
                session.save(field(viewId, "procStart", "Started", null, "on", "2"));
                // Active fields become columns ordered by position: procName (1) before procStart
                // (2). The keys come back in lower case.
                session.save(field(viewId, "procName", "Name", "Order*", "on", "1"));
                RightsManager.addRight(session, user, false, right);
            });

            _SearchView view = new _SearchView(viewId, user);

            Map<String, String> columns = new LinkedHashMap<>();
            columns.put("procname", "Name");
            columns.put("procstart", "Started");
            assertEquals(columns, view.variableViewNames());
            // Type lookups succeed for both "procStart" and "procname", whatever their case.
            assertEquals("SYSTEMDATE", view.type("procStart"));
            assertEquals("STRING", view.type("procname"));
            // Rows are "name|start", sorted by name by the wrapping query in rows().
            assertEquals("[Order A|1000, Order B|2000]", rows(view.toSQL()));
        } finally {
            TestContext.sql("delete from pm_advancesearchvariable where viewid = ?", viewId);
            TestContext.sql("delete from pm_right where resource_id = ?", user);
            TestContext.sql("delete from processes where pdefname = ?", "pkg#1#" + def);
            TestContext.sql("delete from processdefinitions where processdefinitionid = ?", def);
        }
    }

    /**
     * Builds one unsaved search field row; the position is kept as text.
     */
    private static AdvanceSearchVariableTable field(long viewId, String name, String viewname, String value,
            String active, String position) {
        AdvanceSearchVariableTable field = new AdvanceSearchVariableTable();
        field.setViewid(viewId);
        field.setName(name);
        field.setViewname(viewname);
        field.setValue(value);
        field.setActive(active);
        field.setPosition(position);
        return field;
    }

    /**
     * Wraps the generated SQL as a subquery, so the rows can be ordered and only the two columns
     * read, whatever order the view returns. The start value is read as a number; the expected
     * values equal the created times from process().
     */
    private static String rows(String sql) {
        return TransactionWrapper.get().doInJdbcConnection(connection -> {
            List<String> rows = new ArrayList<>();
            try (java.sql.Statement statement = connection.createStatement();
                    java.sql.ResultSet rs = statement.executeQuery(
                            "SELECT procname, procstart FROM (" + sql + ") v ORDER BY procname")) {
                while (rs.next()) {
                    rows.add(rs.getString(1) + "|" + rs.getLong(2));
                }
            }
            return rows.toString();
        });
    }

    /**
     * The insert-select takes the definition's oid and name, so the definition row has to exist
     * first.
     */
    private static void process(String def, String id, String name, long created) {
        TestContext.sql("insert into processes (id, processdefinition, pdefname, name, created, laststatetime, state)"
                + " select ?, oid, name, ?, ?, 0, 1000000 from processdefinitions where processdefinitionid = ?",
                id, name, created, def);
    }

}
