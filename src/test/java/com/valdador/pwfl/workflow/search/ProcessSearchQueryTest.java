/*
 * Seeds raw SQL rows for one process definition: three processes, two activities with their
 * assignments, and a table pm_idx_<def> that holds each process's client and amount. It then
 * builds a ProcessSearchQuery and an ActivitySearchQuery over a form listing every built-in field
 * plus those variables. Both run through AdvanceProcessSearcherContractorsFeature.search with the
 * same arguments the DB helper passes. The checks cover case-insensitive client matching, an
 * amount range, paging and name order, the collected count query, tasks filtered by assignee, the
 * rights check before and after a view right is added, and queryFirst. Every row is keyed by
 * run-specific names and is deleted in finally, children before the definition.
 */
package com.valdador.pwfl.workflow.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.authorization.RightsManager;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.test.TestContext;
import com.valdador.pwfl.test.TestEngine;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.workflow.search.ActivitySearchQuery.ActivityField;
import com.valdador.pwfl.workflow.search.ProcessSearchQuery.ProcessField;
import com.valdador.pwfl.workflow.view.AdvanceProcessSearcherContractorsFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ProcessSearchQueryTest {

    @Test
    void findsProcessesAndTasksByTheirFieldsAndVariables() throws Exception {
        TestEngine.start();
        String run = UUID.randomUUID().toString().substring(0, 8);
        // The variable table is named after the definition id, and anna's name carries the run
        // suffix so the right added later is hers alone.
        String def = "srch_" + run, table = "pm_idx_" + def, anna = "anna-" + run;
        try {
            // The definition's name joins package, version and id with "#"; the process, activity
            // and assignment rows below reuse it as pdefname, and the cleanup deletes by it.
            TestContext.sql("insert into processdefinitions (name, packageid, processdefinitionid, processdefinitionversion)"
                    + " values (?, 'pkg', ?, '1')", "pkg#1#" + def, def);
            process(def, "p1-" + run, "Order A", 1000000);
            process(def, "p2-" + run, "Order B", 1000000);
            // p3's client "acme" matches too, yet p3 is left out of every open search, so its
            // state value does not count as open while that of p1 and p2 does.
            process(def, "p3-" + run, "Order C", 1000006);
            // Only a1 is assigned to anna; a2 belongs to another user, so the task search must
            // return a single row.
            task(def, "p1-" + run, "a1-" + run, "Approve", anna);
            task(def, "p2-" + run, "a2-" + run, "Check", "bob-" + run);
            TestContext.sql("create table " + table + " (processid varchar(100), client varchar(100), amount numeric)");
            // Three spellings of the client (ACME, Acme Ltd, acme) with amounts 100, 250 and 300,
            // so the match ignores case and allows extra text.
            TestContext.sql("insert into " + table + " values (?, 'ACME', 100), (?, 'Acme Ltd', 250), (?, 'acme', 300)",
                    "p1-" + run, "p2-" + run, "p3-" + run);

            // open processes of the definition whose client contains "acme" in any case
            ProcessSearchQuery processes = new ProcessSearchQuery(anna, form(def, "client", "amount"))
                    .select(ProcessField.NAME).where(ProcessField.STATE, "open");
            variable(processes, "client").setValue("acme");
            variable(processes, "client").setUpperCase("on");
            variable(processes, "client").setActive("on");
            // The search adds the SQL statements it runs to this vector; the first of them is the
            // count query that is run again below.
            Vector<String> queries = new Vector<>();
            // Offset and limit are 0, so every match comes back; orderType 1 on procName sorts the
            // names descending, which puts Order B before Order A.
            List<AdvanceSearchResult> found = search(processes, 0, 0, 1, "procName", queries, false);
            // Each row joins the selected name and the client variable with "|"; p3 is missing
            // because it is not open.
            assertEquals("[Order B|Acme Ltd, Order A|ACME]", rows(found));
            // Running the first collected statement again gives the count of matching processes:
            // 2, namely p1 and p2.
            assertEquals(2L, ((Number) new SimpleQuery(queries.get(0)).list(0, 0).get(0).get("count")).longValue());
            // second page of one, in the order of the process names
            assertEquals("[Order B|Acme Ltd]", rows(search(processes, 1, 1, 0, null, new Vector<>(), false)));
            // amount from 150 up to 400
            variable(processes, "amount").setValue("150");
            variable(processes, "amount").setValue2("400");
            // Order A's amount of 100 lies below 150; p3's 300 lies inside the range but p3 is not
            // open, so only Order B is left.
            assertEquals("[Order B|Acme Ltd]", rows(search(processes, 0, 0, 0, null, new Vector<>(), false)));

            // tasks assigned to the user
            ActivitySearchQuery tasks = new ActivitySearchQuery(anna, form(def))
                    .select(ActivityField.NAME).where(ActivityField.USER, anna);
            // With only active tasks asked for, a1 is still found, so the activity state written
            // by task() counts as active.
            variable(tasks, "onlyActiveTask").setValue("on");
            found = search(tasks, 0, 0, 0, null, new Vector<>(), false);
            assertEquals("[Approve]", rows(found));
            // The result carries the activity id as well as the selected name.
            assertEquals("a1-" + run, found.get(0).getActivityId());

            // with rights checked: nothing without the right to view processes of the definition
            assertEquals(0, search(tasks, 0, 0, 0, null, new Vector<>(), true).size());
            // The right grants viewing of processes under the custom node of this definition id.
            String view = RightTreeBuilder.builder().system().workflow().processes().view().custom(def).build();
            TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session ->
                    RightsManager.addRight(session, anna, false, view));
            // After the right is added, the same rights-checked search finds anna's one task.
            assertEquals(1, search(tasks, 0, 0, 0, null, new Vector<>(), true).size());

            // the first results through the search service, with the rights checked; within a view too
            assertEquals("[Approve]", rows(tasks.queryFirst(5)));
            assertEquals("[Order B|Acme Ltd]", rows(processes.queryFirst(5, "1")));
        } finally {
            // Rights go first and the definition row goes last; drop table if exists keeps the
            // cleanup working when the table was never created.
            TestContext.sql("delete from pm_right where resource_id = ?", anna);
            TestContext.sql("drop table if exists " + table);
            TestContext.sql("delete from assignmentstable where activityprocessdefname = ?", "pkg#1#" + def);
            TestContext.sql("delete from activities where pdefname = ?", "pkg#1#" + def);
            TestContext.sql("delete from processes where pdefname = ?", "pkg#1#" + def);
            TestContext.sql("delete from processdefinitions where processdefinitionid = ?", def);
        }
    }

    /** The search as AdvanceProcessSearchDBHelperImpl runs it. */
    private static List<AdvanceSearchResult> search(SearchQuery query, int offset, int limit, int orderType,
            String sortBy, Vector<String> queries, boolean checkRights) {
        // The callee takes limit before offset, the reverse of this helper's parameter order; the
        // remaining flags are passed as the DB helper passes them.
        return AdvanceProcessSearcherContractorsFeature.search(query.getSearchVariables(), query.user, limit, offset,
                orderType, sortBy, queries, checkRights, false, false, false, true, null, false);
    }

    /** The built-in fields of the form, the process definition and its variables. */
    private static AdvanceVariableForm[] form(String processDefId, String... variables) {
        // The order is fixed: every ProcessField mapping, every ActivityField mapping,
        // onlyActiveTask, procDefId, then the given variables. Each entry's index becomes its
        // position.
        List<String> names = new ArrayList<>();
        for (ProcessField field : ProcessField.values()) {
            names.add(field.getMapping());
        }
        for (ActivityField field : ActivityField.values()) {
            names.add(field.getMapping());
        }
        names.add("onlyActiveTask");
        names.add("procDefId");
        for (String variable : variables) {
            names.add(variable);
        }
        // The array has one slot more than there are names; that last slot stays null, and
        // variable() skips null entries.
        AdvanceVariableForm[] form = new AdvanceVariableForm[names.size() + 1];
        for (int i = 0; i < names.size(); i++) {
            form[i] = new AdvanceVariableForm();
            form[i].setName(names.get(i));
            form[i].setPosition(String.valueOf(i));
        }
        // The procDefId entry carries the definition id, which limits each search to this test's
        // definition.
        form[names.indexOf("procDefId")].setValue(processDefId);
        return form;
    }

    /**
     * Finds a form entry of the query by name, so settings made here change the query's own
     * variables. An unknown name throws instead of being ignored silently.
     */
    private static AdvanceVariableForm variable(SearchQuery query, String name) {
        for (AdvanceVariableForm variable : query.getSearchVariables()) {
            if (variable != null && name.equals(variable.getName())) {
                return variable;
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static String rows(List<AdvanceSearchResult> results) {
        // Each result becomes its variable values joined by "|", and the list prints as "[a|b,
        // c|d]" for comparison as one string.
        return results.stream()
                .map(result -> result.getAlVariables().stream().map(AdvanceVariableForm::getValue)
                        .collect(Collectors.joining("|")))
                .collect(Collectors.toList()).toString();
    }

    private static void process(String def, String id, String name, int state) {
        // The insert selects from processdefinitions to take its oid and name, so the definition
        // row must already exist; otherwise no process row is inserted.
        TestContext.sql("insert into processes (id, processdefinition, pdefname, name, created, laststatetime, state)"
                + " select ?, oid, name, ?, 0, 0, ? from processdefinitions where processdefinitionid = ?",
                id, name, state, def);
    }

    private static void task(String def, String processId, String id, String name, String assignee) {
        // Every activity uses the fixed definition id 'act' and the same state value, and each one
        // gets exactly one assignment row.
        TestContext.sql("insert into activities (id, activitydefinitionid, processid, pdefname, name, activated, laststatetime, state)"
                + " values (?, 'act', ?, ?, ?, 0, 0, 1000001)", id, processId, "pkg#1#" + def, name);
        TestContext.sql("insert into assignmentstable (activityid, resourceid, activityprocessid, activityprocessdefname)"
                + " values (?, ?, ?, ?)", id, assignee, processId, "pkg#1#" + def);
    }


}
