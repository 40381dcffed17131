/*
 * Starts a real process in the engine and calls the PmIdxSynchronizationAdapter bean twice, once
 * before and once after a change to the process's variables. After each call it reads the index
 * table directly with plain SQL. Each engine step runs in its own SharkTransactionTemplate, so its
 * changes are committed before synchronize runs. The finally block removes the role and drops the
 * index table.
 */
package com.valdador.pwfl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.test.TestEngine;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.workflow.rodo.service.PmIdxSynchronizationAdapter;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.Shark;
import org.junit.jupiter.api.Test;

/**
 * A process started through the engine: synchronize writes its row of the definition's index table
 * pm_idx_&lt;procDefId&gt; from the variables the engine holds, and rewrites it after a change.
 */
class PmIdxSynchronizationAdapterImplTest {

    /**
     * Base-36 nano time makes the package and definition ids, and so the index table name, unique
     * per run.
     */
    private static final String RUN = Long.toString(System.nanoTime(), 36);

    @Test
    void synchronizeRewritesTheProcessRowFromItsCurrentVariables() throws Exception {
        TestEngine.start();
        String pkg = "idxpkg_" + RUN;
        String procDefId = "idxproc_" + RUN;
        // The two fields, a string title and an integer amount, become the two columns that row
        // reads; the single activity has clerk as its performer.
        TestEngine.loadPackage("<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"" + pkg + "\">"
                + "<WorkflowProcesses><WorkflowProcess Id=\"" + procDefId + "\" Name=\"idx\"><DataFields>"
                + "<DataField Id=\"title\"><DataType><BasicType Type=\"STRING\"/></DataType></DataField>"
                + "<DataField Id=\"amount\"><DataType><BasicType Type=\"INTEGER\"/></DataType></DataField>"
                + "</DataFields><Activities><Activity Id=\"work\" Name=\"Work\"><Implementation><No/>"
                + "</Implementation><Performer>clerk</Performer></Activity></Activities></WorkflowProcess></WorkflowProcesses></Package>");
        // The activity's performer role, held by no position
        TransactionWrapper.get().doInHibernateTransaction(
                (TransactionWrapper.HibernateRunnable) session -> TestEngine.role(session, pkg, procDefId, "clerk"));
        Map<String, Object> variables = new HashMap<String, Object>();
        variables.put("title", "first");
        variables.put("amount", 5L);
        // The same map is reused below, changed in place, as the new process context.
        String processId = new SharkTransactionTemplate().execute((transaction, status) -> Shark.getInstance()
                .startProcess(transaction, pkg, procDefId, "tester", variables));
        PmIdxSynchronizationAdapter adapter = SpringContext.getBean(PmIdxSynchronizationAdapter.class);
        try {
            adapter.synchronize(processId);
            // The integer 5L comes back as the text 5 because row reads each column with
            // getString.
            assertEquals(Arrays.asList("first", "5"), row(procDefId, processId));

            variables.put("title", "second");
            variables.put("amount", 7L);
            new SharkTransactionTemplate().execute((transaction, status) -> {
                // The process is fetched with the same transaction that sets its context, and the
                // template commits before synchronize reads it.
                Shark.getInstance().getAdminInterface().getExecutionAdministration().getProcess(transaction, processId)
                        .set_process_context(transaction, variables);
                return null;
            });
            adapter.synchronize(processId);
            // row also asserts that only one row matches the process id, so the second synchronize
            // replaced the row instead of adding another.
            assertEquals(Arrays.asList("second", "7"), row(procDefId, processId));
        } finally {
            // The process itself is left in the engine; only the role and the index table are
            // removed.
            TransactionWrapper.get().doInJdbcConnection(connection -> {
                try (Statement statement = connection.createStatement()) {
                    statement.execute("delete from pm_role where packageid = '" + pkg + "'");
                    return statement.execute("drop table if exists pm_idx_" + procDefId);
                }
            });
        }
    }

    private static List<String> row(String procDefId, String processId) {
        return TransactionWrapper.get().doInJdbcConnection(connection -> {
            try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(
                    "select title, amount from pm_idx_" + procDefId + " where processid = '" + processId + "'")) {
                rs.next();
                List<String> values = Arrays.asList(rs.getString(1), rs.getString(2));
                assertEquals(false, rs.next());
                return values;
            }
        });
    }
}
