/*
 * Checks that moving running instances from version 1 to version 2 of a generated process first
 * only reports, then moves only the instance that can move. Version 1 has "keep" leading to "drop"
 * and an INTEGER amount. Version 2 has only "keep", makes amount a STRING and adds a note with an
 * initial value. Two instances start on version 1, and one is pushed into "drop" by SQL. The
 * report of UpdateForToVer is captured and checked, then PackageTasks moves the pair. The database
 * rows of both instances are deleted at the end.
 */
package com.valdador.pwfl.workflow.xpdl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.system.scheduler.tasks.internal.PackageTasks;
import com.valdador.pwfl.test.TestEngine;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.enhydra.shark.Shark;
import org.hibernate.Session;
import org.junit.jupiter.api.Test;

class UpdateProcessesUtilTest {

    /**
     * Base-36 of the nano clock gives package and process ids unique to this run, so the first
     * load really becomes version 1 of a new package and the expected names below hold.
     */
    private static final String RUN = Long.toString(System.nanoTime(), 36);

    private static final String PKG = "migpkg_" + RUN;

    private static final String PROC = "migproc_" + RUN;

    /** v1: keep -> drop, variable amount INTEGER; v2: only keep, amount STRING, note added. */
    private static String xpdl(String amountType, String extraVariable, String extraActivity, String transition) {
        // Both loads share this template: the first passes the "drop" activity and the
        // keep-to-drop transition, the second passes the note field and two empty strings.
        return "<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"" + PKG + "\"><WorkflowProcesses>"
                + "<WorkflowProcess Id=\"" + PROC + "\" Name=\"Migrated\"><DataFields>"
                + "<DataField Id=\"amount\"><DataType><BasicType Type=\"" + amountType + "\"/></DataType></DataField>"
                + extraVariable + "</DataFields><Activities>"
                + "<Activity Id=\"keep\" Name=\"Keep\"><Implementation><No/></Implementation></Activity>"
                + extraActivity + "</Activities>" + transition + "</WorkflowProcess></WorkflowProcesses></Package>";
    }

    @Test
    void simulationOnlyReportsThenTheRunMovesTheMovableInstance() throws Exception {
        TestEngine.start();
        TestEngine.loadPackage(xpdl("INTEGER", "",
                "<Activity Id=\"drop\" Name=\"Drop\"><Implementation><No/></Implementation></Activity>",
                "<Transitions><Transition Id=\"t1\" From=\"keep\" To=\"drop\"/></Transitions>"));
        // with one version only there is nothing to migrate
        UpdateProcessesUtil.getInstance().updateAllProcessesFromVer(PKG, "1", "TASK", false, false);
        // Both instances start on version 1 with amount 7 as a Long, matching the INTEGER type of
        // that version.
        String kept = start();
        String dropped = start();
        // the stand-in cannot complete activities: the second instance is put into "drop" by hand
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> session
                .createSQLQuery("update activities set activitydefinitionid = 'drop' where processid = :id")
                .setString("id", dropped).executeUpdate());
        TestEngine.loadPackage(xpdl("STRING",
                "<DataField Id=\"note\"><DataType><BasicType Type=\"STRING\"/></DataType>"
                        + "<InitialValue>new</InitialValue></DataField>", "", ""));
        // An instance's pdefname has the form package#version#process, so these are the names
        // expected before and after the move.
        String v1 = PKG + "#1#" + PROC;
        String v2 = PKG + "#2#" + PROC;

        StringWriter report = new StringWriter();
        // The "%m%n" pattern keeps only the message text, one per line, so the checks below can
        // match whole phrases.
        WriterAppender appender = WriterAppender.newBuilder().setName("report" + RUN).setTarget(report)
                .setLayout(PatternLayout.newBuilder().withPattern("%m%n").build()).build();
        appender.start();
        // The cast to the log4j-core Logger is what allows an appender to be attached at run time.
        Logger logger = (Logger) LogManager.getLogger(UpdateForToVer.class);
        logger.addAppender(appender);
        try {
            // The ids go in as one comma-separated string, with target version "2" and source "1".
            // The checks after it show that nothing moves in this call and no note is written.
            UpdateProcessesUtil.getInstance().updateChosenProcessesToVer(kept + ", " + dropped, "2", "1", true, false);
        } finally {
            // Removing the appender in finally keeps later log output out of this report even when
            // the call throws.
            logger.removeAppender(appender);
        }
        String text = report.toString();
        assertTrue(text.contains("SYMULACJA"), text);
        assertTrue(text.contains("W nowej wersji brak zadania: drop"), text);
        assertTrue(text.contains("W starej wersji brak zmiennej: note"), text);
        assertTrue(text.contains("zmienna amount ma zmieniony typ z: INTEGER na: STRING"), text);
        assertEquals(Arrays.asList(v1, v1), definitions(kept, dropped));
        assertNull(value("select variablevalue from processdata where variabledefinitionid = 'note'"
                + " and processid = :id", kept));

        // Here instances are grouped by process id and sent to version 2, and the ids that could
        // not move come back.
        try {
            // the real run of the selected instances: the one that ran "drop" is refused
            List<String> refused = PackageTasks.updateProcessesToVersion(
                    Collections.singletonMap(PROC, Arrays.asList(kept, dropped)), 2);
            // Only the instance sitting in "drop" is refused, since version 2 has no such
            // activity.
            assertEquals(Collections.singletonList(dropped), refused);
            assertEquals(Arrays.asList(v2, v1), definitions(kept, dropped));
            // Both the pdefname text and the processdefinition link of the moved instance now
            // point at version 2.
            assertEquals(v2, value("select d.name from processes p join processdefinitions d"
                    + " on d.oid = p.processdefinition where p.id = :id", kept));
            assertEquals("new", value("select variablevalue from processdata where processid = :id"
                    + " and variabledefinitionid = 'note'", kept));
            // The new variable's initial value reaches the activity contexts of the moved instance
            // too, not only its process data.
            assertEquals("new", value("select d.variablevalue from activitydata d join activities a"
                    + " on a.id = d.activityid where a.processid = :id and d.variabledefinitionid = 'note'", kept));
            assertNull(value("select variablevalue from processdata where processid = :id"
                    + " and variabledefinitionid = 'note'", dropped));
        } finally {
            // Rows are deleted from those that refer to activities or processes up to the
            // processes themselves, so no delete leaves rows pointing at removed ones.
            TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
                for (String sql : new String[] {
                        "delete from activitydata where activityid in (select id from activities where processid in (:ids))",
                        "delete from processdata where processid in (:ids)",
                        "delete from assignmentstable where activityprocessid in (:ids)",
                        "delete from activities where processid in (:ids)",
                        "delete from processes where id in (:ids)"}) {
                    session.createSQLQuery(sql).setParameterList("ids", Arrays.asList(kept, dropped)).executeUpdate();
                }
            });
        }
    }

    /**
     * Each instance starts in its own engine transaction, as user "tester".
     */
    private static String start() throws Exception {
        return new SharkTransactionTemplate().execute((transaction, status) -> Shark.getInstance()
                .startProcess(transaction, PKG, PROC, "tester", Collections.<String, Object>singletonMap("amount", 7L)));
    }

    private static List<Object> definitions(String first, String second) {
        return Arrays.asList(value("select pdefname from processes where id = :id", first),
                value("select pdefname from processes where id = :id", second));
    }

    /**
     * Each read runs in its own Hibernate transaction; uniqueResult gives null when no row
     * matches, which the assertNull checks rely on.
     */
    private static Object value(String sql, String id) {
        return TransactionWrapper.get().doInHibernateTransaction(
                (TransactionWrapper.HibernateCallable<Object>) (Session session) -> session.createSQLQuery(sql)
                        .setString("id", id).uniqueResult());
    }
}
