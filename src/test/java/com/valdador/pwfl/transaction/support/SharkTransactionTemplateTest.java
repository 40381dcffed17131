/*
 * Runs real engine work through SharkTransactionTemplate on the test database and checks both
 * commit and rollback. A package loaded once before all tests gives a process with an integer
 * variable. startProcess starts that process and registers an after-commit synchronization that
 * writes to the per-test events list. isVisibleOutside asks through a separate engine call whether
 * the process exists, so its answer before and after commit shows where the transaction ends.
 */
package com.valdador.pwfl.transaction.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.test.TestEngine;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.Sneaky;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SharkTransactionTemplateTest {

    /**
     * Base-36 nano time makes the package and process ids differ from run to run, so loading the
     * package again on the same database does not meet an earlier one.
     */
    private static final String RUN = Long.toString(System.nanoTime(), 36);

    private static final String PKG = "txpkg_" + RUN;

    private static final String PROC = "txproc_" + RUN;

    /**
     * JUnit creates a new instance for each test method by default, so each test starts with an
     * empty list, and the rollback test relies on that.
     */
    private final List<String> events = new ArrayList<String>();

    @BeforeAll
    static void start() throws Exception {
        TestEngine.start();
        TestEngine.loadPackage("<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"" + PKG + "\"><WorkflowProcesses>"
                + "<WorkflowProcess Id=\"" + PROC + "\"><DataFields><DataField Id=\"amount\"><DataType>"
                + "<BasicType Type=\"INTEGER\"/></DataType></DataField></DataFields><Activities><Activity Id=\"a\"/>"
                + "</Activities></WorkflowProcess></WorkflowProcesses></Package>");
    }

    @Test
    void commitsTheWorkAndRunsAfterCommitOnlyThen() throws Exception {
        String processId = new SharkTransactionTemplate().execute((transaction, status) -> {
            String id = startProcess(transaction);
            // work started inside joins the same engine transaction
            new SharkTransactionTemplate().execute((inner, innerStatus) -> {
                // The nested template must hand back the very same transaction object instead of
                // opening a second one.
                assertSame(transaction, inner);
                return null;
            });
            // This is recorded inside the work, before commit, so the other transaction must not
            // see the process yet.
            events.add("work done, visible outside: " + isVisibleOutside(id));
            return id;
        });

        // The order proves the synchronization ran after the work returned, and its true shows the
        // commit had already happened.
        assertEquals(Arrays.asList("work done, visible outside: false", "after commit, visible outside: true"), events);
        assertEquals(PROC, SharkFunctions.getProcessDefId(processId));
        assertEquals(7L, SharkUtils.getExecutionAdministration().getProcess(processId).process_context().get("amount"));
    }

    @Test
    void rollsBackWhenTheWorkThrowsAndRunsNoAfterCommit() {
        String[] processId = new String[1];
        IOException failure = new IOException("work failed");

        // The checked exception thrown by the work comes out of execute unwrapped, as the same
        // instance.
        IOException thrown = assertThrows(IOException.class, () -> new SharkTransactionTemplate().execute(
                (transaction, status) -> {
                    processId[0] = startProcess(transaction);
                    throw failure;
                }));

        assertSame(failure, thrown);
        assertNotNull(processId[0]);
        // The process was started, since it got an id, yet after the rollback no other transaction
        // finds it, and no after-commit event was recorded.
        assertFalse(isVisibleOutside(processId[0]));
        assertEquals(Collections.emptyList(), events);
    }

    /** Starts a process with amount 7 and registers a synchronization recording its after-commit. */
    private String startProcess(SharkTransaction transaction) throws Exception {
        String id = Shark.getInstance().startProcess(transaction, PKG, PROC, "tester",
                Collections.<String, Object>singletonMap("amount", 7L));
        SharkTransactionInternalUtils.getAsExtendedSharkTransaction(transaction)
                .addTransactionSynchronization(new SharkTransactionSynchronizationAdapter() {

                    @Override
                    public void afterCommit() {
                        events.add("after commit, visible outside: " + isVisibleOutside(id));
                    }
                });
        return id;
    }

    /** Whether another engine transaction (the engine's own for a call without one) sees the process. */
    private static boolean isVisibleOutside(String processId) {
        return Sneaky.throwing(() -> SharkUtils.getExecutionAdministration().getProcess(processId)) != null;
    }
}
