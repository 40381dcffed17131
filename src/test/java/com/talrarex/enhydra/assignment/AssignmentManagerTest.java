/*
 * Starts the workflow engine and loads a throw-away XPDL package. It then stores roles, positions
 * and users and starts processes. For each process it reads back which users the engine assigned
 * to the one activity. The first test covers plain role holders, the SET_ASSIGNMENT superior rule
 * keyed by the who variable, and the empty-task-user fallback. The second covers substitutions.
 * All names carry a run suffix, and cleanup in finally deletes rows by LIKE patterns built on it.
 */
package com.talrarex.enhydra.assignment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.test.TestEngine;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.enhydra.shark.Shark;
import org.hibernate.Session;
import org.junit.jupiter.api.Test;

/**
 * The engine, started with the default engine properties, asks PlusWorkflowAssignmentManager whom
 * to assign a process's first activity.
 */
class AssignmentManagerTest {

    /**
     * Base-36 nanosecond clock value added to every package, user and position name, so the
     * cleanup's LIKE patterns match only this run's rows.
     */
    private static final String RUN = Long.toString(System.nanoTime(), 36);

    private static final String PKG = "ampkg_" + RUN;

    /**
     * Key of the parameter whose stored user the empty process expects as assignee when no one
     * holds its performer role.
     */
    private static final String EMPTY_TASK_USER = DefinedSystemParameter.EMPTY_TASK_USER_NAME.getKey();

    @Test
    void roleHoldersTheirSuperiorOrTheEmptyTaskUserAreAssigned() throws Exception {
        TestEngine.start();
        // Three processes of the same shape. plain and superior share the clerk performer,
        // superior adds SET_ASSIGNMENT superior=who, and empty names a performer nobody that no
        // position holds.
        TestEngine.loadPackage("<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"" + PKG + "\">"
                + "<WorkflowProcesses>" + process("plain", "clerk", "") + process("superior", "clerk",
                "<ExtendedAttributes><ExtendedAttribute Name=\"SET_ASSIGNMENT\" Value=\"superior=who\"/>"
                + "</ExtendedAttributes>") + process("empty", "nobody", "") + "</WorkflowProcesses></Package>");
        String clerk = "amclerk_" + RUN;
        String other = "amother_" + RUN;
        String boss = "amboss_" + RUN;
        String fallback = "amfallback_" + RUN;
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
            // Roles are bound to package, process and performer. clerk and other hold both clerk
            // roles; boss holds none but sits above clerk.
            Role plain = TestEngine.role(session, PKG, "plain", "clerk");
            Role superior = TestEngine.role(session, PKG, "superior", "clerk");
            TestEngine.role(session, PKG, "empty", "nobody");
            Position bossPosition = TestEngine.position(session, boss, null);
            TestEngine.position(session, clerk, bossPosition, plain, superior);
            TestEngine.position(session, other, null, plain, superior);
            User user = new User();
            user.setUserName(fallback);
            session.save(user);
            session.createQuery("delete from SystemParameter p where p.key = :key").setString("key", EMPTY_TASK_USER)
                    .executeUpdate();
            // The fallback user name is stored in double quotes and followed by a semicolon.
            session.save(new SystemParameter(EMPTY_TASK_USER, "\"" + fallback + "\";"));
        });
        try {
            // Worked cases. plain gives both role holders. superior with who=clerk gives the
            // holder of the position above clerk's, boss, in place of the role holders. empty
            // gives the fallback user.
            assertEquals(new TreeSet<>(Arrays.asList(clerk, other)), assigned(start("plain", clerk)));
            assertEquals(Collections.singleton(boss), assigned(start("superior", clerk)));
            assertEquals(Collections.singleton(fallback), assigned(start("empty", clerk)));
        } finally {
            TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
                session.createQuery("delete from SystemParameter p where p.key = :key")
                        .setString("key", EMPTY_TASK_USER).executeUpdate();
                // Positions with a superior are deleted first, so the parent position is still
                // present while rows pointing at it are removed.
                session.createSQLQuery("delete from pm_positions where positionsymbol like :run and higherpositionid"
                        + " is not null").setString("run", "pam%_" + RUN).executeUpdate();
                session.createSQLQuery("delete from pm_positions where positionsymbol like :run")
                        .setString("run", "pam%_" + RUN).executeUpdate();
                session.createSQLQuery("delete from pm_role where packageid = :pkg").setString("pkg", PKG)
                        .executeUpdate();
                // Removes the run's users by a pattern over their names, after the positions that
                // held them.
                session.createSQLQuery("delete from usertable where userid like :run").setString("run", "am%_" + RUN)
                        .executeUpdate();
            });
        }
    }

    @Test
    void anInactiveUsersTaskIsRedirectedAndAnActiveUsersRunningSubstituteIsAdded() throws Exception {
        TestEngine.start();
        String pkg = PKG + "_s";
        TestEngine.loadPackage("<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"" + pkg + "\">"
                + "<WorkflowProcesses>" + process("redir", "desk", "") + "</WorkflowProcesses></Package>");
        // gone is inactive and substituted by heir; keep is active with a running substitute stand
        // and an expired one, old.
        String gone = "amsgone_" + RUN;
        String heir = "amsheir_" + RUN;
        String keep = "amskeep_" + RUN;
        String stand = "amsstand_" + RUN;
        String old = "amsold_" + RUN;
        long now = System.currentTimeMillis();
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
            Role desk = TestEngine.role(session, pkg, "redir", "desk");
            // Each position call creates a user holding the desk role; the user is fetched to set
            // up substitutions.
            User goneUser = TestEngine.position(session, gone, null, desk).getUser();
            goneUser.setActive(false);
            User keepUser = TestEngine.position(session, keep, null, desk).getUser();
            // Started an hour ago with no finish date and limited to the redir process definition.
            substitution(session, goneUser, user(session, heir), "redir", new Date(now - 3600000L), null);
            // Started an hour ago with no finish date and no process definition.
            substitution(session, keepUser, user(session, stand), null, new Date(now - 3600000L), null);
            // Ran from two hours ago until one hour ago, so it is over by the time the process
            // starts.
            substitution(session, keepUser, user(session, old), null, new Date(now - 7200000L),
                    new Date(now - 3600000L));
        });
        try {
            String processId = new SharkTransactionTemplate().execute((transaction, status) -> Shark.getInstance()
                    .startProcess(transaction, pkg, "redir", "tester", Collections.<String, Object>emptyMap()));
            // gone's task goes to heir instead, keep keeps it and stand is added; old and gone are
            // absent.
            assertEquals(new TreeSet<>(Arrays.asList(heir, keep, stand)), assigned(processId));
        } finally {
            TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
                session.createSQLQuery("delete from pm_substitution where substituted like :run")
                        .setString("run", "ams%_" + RUN).executeUpdate();
                session.createSQLQuery("delete from pm_delegated_activities where userid like :run")
                        .setString("run", "ams%_" + RUN).executeUpdate();
                session.createSQLQuery("delete from pm_positions where positionsymbol like :run")
                        .setString("run", "pams%_" + RUN).executeUpdate();
                session.createSQLQuery("delete from pm_role where packageid = :pkg").setString("pkg", pkg)
                        .executeUpdate();
                session.createSQLQuery("delete from usertable where userid like :run").setString("run", "ams%_" + RUN)
                        .executeUpdate();
            });
        }
    }

    /**
     * Saves a user with only its name set.
     */
    private static User user(Session session, String userName) {
        User user = new User();
        user.setUserName(userName);
        session.save(user);
        return user;
    }

    /**
     * processDefId and finish may be null; the second test uses both forms.
     */
    private static void substitution(Session session, User substituted, User substitute, String processDefId,
            Date start, Date finish) {
        Substitution substitution = new Substitution();
        substitution.setSubstituted(substituted);
        substitution.setSubstitute(substitute);
        substitution.setProcessDefId(processDefId);
        substitution.setStartDate(start);
        substitution.setFinishDate(finish);
        session.save(substitution);
    }

    /**
     * Builds one process with a STRING data field who and a single activity review with no
     * implementation. The performer and extra attribute XML are spliced in as given.
     */
    private static String process(String id, String performer, String attributes) {
        return "<WorkflowProcess Id=\"" + id + "\" Name=\"" + id + "\"><DataFields><DataField Id=\"who\">"
                + "<DataType><BasicType Type=\"STRING\"/></DataType></DataField></DataFields><Activities>"
                + "<Activity Id=\"review\" Name=\"Review\"><Implementation><No/></Implementation><Performer>"
                + performer + "</Performer>" + attributes + "</Activity></Activities></WorkflowProcess>";
    }

    /**
     * Starts a process of PKG in an engine transaction with who set, and returns the new process
     * id.
     */
    private static String start(String processDefId, String who) throws Exception {
        return new SharkTransactionTemplate().execute((transaction, status) -> Shark.getInstance()
                .startProcess(transaction, PKG, processDefId, "tester", Collections.<String, Object>singletonMap(
                        "who", who)));
    }

    /**
     * Reads assignee resource ids for the process straight from the assignment table. The TreeSet
     * gives sorted, duplicate-free names that compare equal to any Set with the same elements.
     */
    private static Set<String> assigned(String processId) {
        return TransactionWrapper.get().doInJdbcConnection(connection -> {
            Set<String> users = new TreeSet<>();
            try (PreparedStatement select = connection.prepareStatement(
                    "select resourceid from assignmentstable where activityprocessid = ?")) {
                select.setString(1, processId);
                try (ResultSet rs = select.executeQuery()) {
                    while (rs.next()) {
                        users.add(rs.getString(1));
                    }
                }
            }
            return users;
        });
    }
}
