/*
 * Checks what ProcessData reads from one process definition. It covers activity id and name pairs
 * filtered by the roles a user holds, and the data field id and name map. It also covers an
 * activity list that takes in activity-set activities, and an advanced search over the process
 * index table. Roles are saved and the clerk is given a position before the assertions. Two
 * started processes are synchronised into the index before the search runs. The finally block
 * removes the position, roles and user and drops the per-process table named by
 * DBUtils.getProcessTypesTable.
 */
package com.talrarex.util.workflowData;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.test.TestEngine;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.rodo.service.PmIdxSynchronizationAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.enhydra.shark.Shark;
import org.enhydra.shark.xpdl.elements.Package;
import org.junit.jupiter.api.Test;

class ProcessDataTest {

    private static final String RUN = Long.toString(System.nanoTime(), 36);

    private static final String PKG = "pdpkg_" + RUN;

    private static final String PROC = "pdproc_" + RUN;

    private static final String CLERK = "pdclerk_" + RUN;

    @Test
    void activitiesVariablesAndSearchOfADefinition() throws Exception {
        TestEngine.start();
        // review is performed by clerk and approve by boss, while inner sits in an activity set
        // rather than in the process's own activity list.
        Package pack = TestEngine.loadPackage("<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"" + PKG + "\">"
                + "<WorkflowProcesses><WorkflowProcess Id=\"" + PROC + "\" Name=\"Data\"><DataFields>"
                + "<DataField Id=\"city\" Name=\"City\"><DataType><BasicType Type=\"STRING\"/></DataType></DataField>"
                + "</DataFields><ActivitySets><ActivitySet Id=\"set\"><Activities>" + activity("inner", "Inner", "boss")
                + "</Activities></ActivitySet></ActivitySets><Activities>" + activity("review", "Review", "clerk")
                + activity("approve", "Approve", "boss") + "</Activities></WorkflowProcess></WorkflowProcesses></Package>");
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
            // Both roles are built here and saved, and only CLERK gets a position, under clerk.
            Role clerk = role("clerk");
            session.save(clerk);
            session.save(role("boss"));
            TestEngine.position(session, CLERK, null, clerk);
        });
        try {
            ProcessData data = new ProcessData();
            // CLERK sees the activity of the role held; admin sees every activity that has a role
            assertEquals(Collections.singletonList(Collections.singletonMap("review", "Review")),
                    data.getAllProcessesActivitiesDefIdsDefNamesPairsWithoutTranslation(PROC, CLERK));
            Map<String, String> all = new HashMap<>();
            all.put("review", "Review");
            all.put("approve", "Approve");
            // inner, which is inside the activity set, is not listed here.
            assertEquals(all, data.GetProcessActivitiesDefIdsDefNamesPairsWithoutTranslation(PROC, "admin"));
            assertEquals(Collections.singletonMap("city", "City"), ProcessData.getProcessVariableIdNameMap(PROC));

            // the activity set's activity joins the list, once however often it is asked; the definition stays
            for (int call = 0; call < 2; call++) {
                List<String> ids = new ArrayList<>();
                data.getAllActivities(PROC, pack).toElements().forEach(activity -> ids.add(activity.getId()));
                assertEquals(Arrays.asList("review", "approve", "inner"), ids);
            }
            // The definition's own list still holds two activities, so getAllActivities builds its
            // result without changing it.
            assertEquals(2, pack.getWorkflowProcess(PROC).getActivities().size());

            // the search reads the process index table the synchronisation fills
            String warsaw = start("Warsaw");
            // Both processes go into the index, so the city filter has a non-matching Cracow row
            // to exclude.
            PmIdxSynchronizationAdapter index = SpringContext.getBean(PmIdxSynchronizationAdapter.class);
            index.synchronize(warsaw);
            index.synchronize(start("Cracow"));
            HashMap<String, String> values = new HashMap<>();
            values.put("procDefId", PROC);
            values.put("city", "Warsaw");
            // values holds the definition id and the city filter; only the Warsaw process matches,
            // and distinct collapses result rows that repeat a process id.
            List<AdvanceSearchResult> found = data.search(new ArrayList<>(), new ArrayList<>(), values,
                    pack.getWorkflowProcess(PROC));
            assertEquals(Collections.singletonList(warsaw),
                    found.stream().map(AdvanceSearchResult::getProcessId).distinct().collect(Collectors.toList()));
        } finally {
            TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
                session.createSQLQuery("delete from pm_positions where positionsymbol = :s").setString("s", "p" + CLERK)
                        .executeUpdate();
                session.createSQLQuery("delete from pm_role where packageid = :p").setString("p", PKG).executeUpdate();
                session.createSQLQuery("delete from usertable where userid = :u").setString("u", CLERK).executeUpdate();
                // The index table's name is derived from PROC, so each run's table is dropped.
                session.createSQLQuery("drop table if exists " + DBUtils.getProcessTypesTable(PROC)).executeUpdate();
            });
        }
    }

    /**
     * Starts a process with its city variable set and returns the process id.
     */
    private static String start(String city) {
        return new SharkTransactionTemplate().execute((transaction, status) -> Shark.getInstance()
                .startProcess(transaction, PKG, PROC, "tester", Collections.<String, Object>singletonMap("city", city)));
    }

    private static String activity(String id, String name, String performer) {
        return "<Activity Id=\"" + id + "\" Name=\"" + name + "\"><Implementation><No/></Implementation><Performer>"
                + performer + "</Performer></Activity>";
    }

    /**
     * The role is scoped to this run's package and process, so the finally block's delete by
     * package id removes it.
     */
    private static Role role(String id) {
        Role role = new Role();
        role.setRoleId(id);
        role.setPackageId(PKG);
        role.setProcessDefId(PROC);
        return role;
    }
}
