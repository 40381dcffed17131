/*
 * Calls the two assignment resolvers directly, bypassing the engine's assignment. It loads a
 * one-activity process with performer clerk and SET_ASSIGNMENT superior=who, then creates
 * positions. Next it starts a process with who set to the clerk user and looks up its activity id.
 * It then builds an AssignmentContext inside an engine transaction wrapped around a Spring
 * transaction and compares the user names each resolver returns. Cleanup deletes the run's child
 * positions first, then the others, the role and the users.
 */
package com.talrarex.enhydra.assignment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.enhydra.assignment.resolver.DefaultAssignmentResolver;
import com.talrarex.enhydra.assignment.resolver.ExtendedAttributeAssignmentResolver;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.test.TestEngine;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.enhydra.shark.Shark;
import org.junit.jupiter.api.Test;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

class AssignmentResolversTest {

    /**
     * Base-36 nanosecond clock value that makes the package, process, user and position names
     * unique to this run.
     */
    private static final String RUN = Long.toString(System.nanoTime(), 36);

    private static final String PKG = "aspkg_" + RUN;

    private static final String PROC = "asproc_" + RUN;

    @Test
    void roleHoldersAndTheSuperiorNamedByTheExtendedAttributeAreAssigned() throws Exception {
        TestEngine.start();
        TestEngine.loadPackage("<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"" + PKG + "\">"
                + "<WorkflowProcesses><WorkflowProcess Id=\"" + PROC + "\" Name=\"Order\"><DataFields>"
                + "<DataField Id=\"who\"><DataType><BasicType Type=\"STRING\"/></DataType></DataField></DataFields>"
                + "<Activities><Activity Id=\"review\" Name=\"Review\"><Implementation><No/></Implementation>"
                + "<Performer>clerk</Performer><ExtendedAttributes><ExtendedAttribute Name=\"SET_ASSIGNMENT\""
                + " Value=\"superior=who\"/></ExtendedAttributes></Activity></Activities></WorkflowProcess>"
                + "</WorkflowProcesses></Package>");
        String clerk = "asclerk_" + RUN;
        String other = "asother_" + RUN;
        String boss = "asboss_" + RUN;
        String idle = "asidle_" + RUN;
        // The role is returned from the transaction because the AssignmentContext needs it later.
        Role role = TransactionWrapper.get().doInHibernateTransaction(session -> {
            Role clerkRole = TestEngine.role(session, PKG, PROC, "clerk");
            // boss's position is above clerk's; idle holds a position without the role
            Position bossPosition = TestEngine.position(session, boss, null);
            TestEngine.position(session, clerk, bossPosition, clerkRole);
            TestEngine.position(session, other, null, clerkRole);
            TestEngine.position(session, idle, null);
            return clerkRole;
        });
        try {
            String processId = new SharkTransactionTemplate().execute((transaction, status) -> Shark.getInstance()
                    .startProcess(transaction, PKG, PROC, "tester", Collections.<String, Object>singletonMap("who",
                            clerk)));
            // The process has one activity, so the first row found for the process id is that
            // activity.
            String activityId = TransactionWrapper.get().doInJdbcConnection(connection -> {
                try (PreparedStatement select = connection.prepareStatement(
                        "select id from activities where processid = ?")) {
                    select.setString(1, processId);
                    try (ResultSet rs = select.executeQuery()) {
                        rs.next();
                        return rs.getString(1);
                    }
                }
            });
            // Spring transaction on the transactionManager bean, so the resolvers run with both an
            // engine and a Spring transaction open.
            TransactionTemplate template = new TransactionTemplate(SpringContext.getInstance()
                    .getBean("transactionManager", PlatformTransactionManager.class));
            new SharkTransactionTemplate().execute((transaction, status) -> template.execute(springStatus -> {
                AssignmentContext context = new AssignmentContext(transaction, processId, activityId, role, null);
                // The default resolver returns all holders of the clerk role, clerk and other.
                // idle and boss are not returned.
                assertEquals(new TreeSet<>(Arrays.asList(clerk, other)),
                        names(new DefaultAssignmentResolver().resolveAssignments(context)));
                // superior=who: the holder of the position above who's (the process variable) position
                assertEquals(Collections.singleton(boss),
                        names(new ExtendedAttributeAssignmentResolver().resolveAssignments(context)));
                // The Spring callback's return value is not used.
                return null;
            }));
        } finally {
            TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
                // Positions with a superior go first, then the rest, matching only this run's
                // symbols.
                session.createSQLQuery("delete from pm_positions where positionsymbol like :run and higherpositionid"
                        + " is not null").setString("run", "pas%_" + RUN).executeUpdate();
                session.createSQLQuery("delete from pm_positions where positionsymbol like :run")
                        .setString("run", "pas%_" + RUN).executeUpdate();
                session.createSQLQuery("delete from pm_role where packageid = :pkg").setString("pkg", PKG)
                        .executeUpdate();
                session.createSQLQuery("delete from usertable where userid like :run").setString("run", "as%_" + RUN)
                        .executeUpdate();
            });
        }
    }

    /**
     * Maps users to names in a sorted set, so the comparison ignores order and duplicates.
     */
    private static TreeSet<String> names(List<User> users) {
        return users.stream().map(User::getUserName).collect(Collectors.toCollection(TreeSet::new));
    }
}
