/*
 * Tests the workflow services against the embedded engine, with one package PKG loaded twice. The
 * first test starts PROC with amount 7 and reads the process, its type list, its context, its
 * single review activity and that activity's assignment back through ProcessService,
 * ActivityService and ActivityFinder. It then sets the activity's result to 9 and checks that only
 * the activity context changes. The second test saves a substitution of boss by deputy for PROC's
 * clerk role and checks that ActivityRedirectionService redirects PROC's review to the deputy but
 * not OLD's. All names carry the RUN suffix, and each test removes what it added in a finally
 * block.
 */
package com.valdador.pwfl.workflow.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.test.TestEngine;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessType;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.enhydra.shark.Shark;
import org.hibernate.Session;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WorkflowServicesTest {

    /**
     * The nanosecond time in base 36 gives one shared suffix per run, so package, process and user
     * names do not collide with rows left from earlier runs.
     */
    private static final String RUN = Long.toString(System.nanoTime(), 36);

    private static final String PKG = "wfpkg_" + RUN;

    private static final String PROC = "wfproc_" + RUN;

    private static final String OLD = "wfold_" + RUN;

    private static final String CLERK = "wfclerk_" + RUN;

    @BeforeAll
    static void start() throws Exception {
        // Runs once for the class; both tests rely on the package versions loaded here.
        TestEngine.start();
        // version 1 defines PROC and OLD, version 2 only PROC
        TestEngine.loadPackage(xpdl(process(PROC, "Order") + process(OLD, "Old")));
        TestEngine.loadPackage(xpdl(process(PROC, "Order")));
    }

    /**
     * PKG and the process ids contain only letters, digits and underscores, so they can be
     * embedded without XML escaping.
     */
    private static String xpdl(String processes) {
        return "<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"" + PKG + "\"><WorkflowProcesses>" + processes
                + "</WorkflowProcesses></Package>";
    }

    /**
     * Each process has one INTEGER field amount and one activity review with no implementation,
     * whose performer is the participant clerk.
     */
    private static String process(String id, String name) {
        return "<WorkflowProcess Id=\"" + id + "\" Name=\"" + name + "\"><DataFields><DataField Id=\"amount\">"
                + "<DataType><BasicType Type=\"INTEGER\"/></DataType></DataField></DataFields><Activities>"
                + "<Activity Id=\"review\" Name=\"Review\"><Implementation><No/></Implementation>"
                + "<Performer>clerk</Performer></Activity></Activities></WorkflowProcess>";
    }

    @Test
    void startedProcessIsReadBackThroughTheServices() throws Exception {
        // CLERK's position holds PROC's role clerk, so the assignment manager assigns CLERK
        TestEngine.roleHolder(PKG, PROC, "clerk", CLERK);
        // The role holder is removed even if the checks fail, so CLERK does not stay a clerk for
        // later runs.
        try {
            readBack();
        } finally {
            TestEngine.removeRoleHolder(PKG, CLERK);
        }
    }

    private void readBack() throws Exception {
        // The process is started in an engine transaction by the requester "tester". The INTEGER
        // field is given a Long, which is why the contexts are compared with 7L.
        String processId = new SharkTransactionTemplate().execute((transaction, status) -> Shark.getInstance()
                .startProcess(transaction, PKG, PROC, "tester", Collections.<String, Object>singletonMap("amount", 7L)));
        ProcessService processService = ServiceFactory.getProcessService();
        ActivityService activityService = ServiceFactory.getActivityService();

        assertEquals(PROC, SharkFunctions.getProcessDefId(processId));
        assertEquals(PROC, processService.getProcess(processId, "processDefinition").getProcessDefinition()
                .getProcessDefinitionId());
        // Only the entries of PKG are compared, because other packages in the shared engine are
        // listed too; each entry reads "defId packageId name".
        assertEquals(Collections.singletonList(PROC + " " + PKG + " Order"),
                typesOfPackage(processService.getAllProcessTypes(false)));
        // With the flag set to true, two entries of PKG come back instead of one.
        assertEquals(2, typesOfPackage(processService.getAllProcessTypes(true)).size());
        assertEquals(7L, processService.getProcessContext(processId).get("amount"));

        ActivityFinder finder = FinderFactory.getActivityFinder();
        List<Activity> activities = finder.findActivitiesAssignedToUserFromProcess(CLERK, processId);
        assertEquals(1, activities.size());
        assertEquals(processId, activities.get(0).getProcessId());
        // "tester" started the process but is not assigned to the activity, so nothing is found
        // for that user.
        assertTrue(finder.findActivitiesAssignedToUserFromProcess("tester", processId).isEmpty());
        String activityId = activities.get(0).getActivityId();
        ActivityEntity activity = (ActivityEntity) activityService.getActivity(processId, activityId, "assignments");
        // Being assigned does not set a resource: the resource stays null while the assignments
        // list holds CLERK.
        assertNull(activity.getResourceId());
        assertEquals(Collections.singletonList(CLERK), activity.getAssignments().stream()
                .map(ActivityAssignment::getUserName).collect(Collectors.toList()));
        assertEquals(7L, activityService.getActivityContext(processId, activityId).get("amount"));

        // the activity's result goes into its context only
        new SharkTransactionTemplate().execute((transaction, status) -> {
            SharkFunctions.SetActivityResult(transaction, SharkUtils.getExecutionAdministration()
                    .getActivity(transaction, processId, activityId), Collections.singletonMap("amount", 9L));
            return null;
        });
        assertEquals(9L, activityService.getActivityContext(processId, activityId).get("amount"));
        assertEquals(7L, processService.getProcessContext(processId).get("amount"));
    }

    @Test
    void inactiveUsersActivityGoesToSubstitutesForTheActivitysRole() {
        // Both user names carry the run suffix, so the cleanup deletes by exact name.
        String boss = "wfboss_" + RUN;
        String deputy = "wfdeputy_" + RUN;
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
            for (String name : new String[] {boss, deputy}) {
                User user = new User();
                user.setUserName(name);
                session.save(user);
            }
            // The role belongs to clerk in PKG's PROC; the cleanup later deletes every pm_role row
            // of PKG.
            Role role = TestEngine.role(session, PKG, PROC, "clerk");
            Substitution substitution = new Substitution();
            substitution.setSubstituted(user(session, boss));
            substitution.setSubstitute(user(session, deputy));
            substitution.setRole(role);
            // The start lies one minute in the past and no end date is set, so the substitution is
            // already in force when the redirections are queried.
            substitution.setStartDate(new Date(System.currentTimeMillis() - 60000));
            session.save(substitution);
        });
        try {
            ActivityRedirectionService service = SpringContext.getBean(ActivityRedirectionService.class);

            // The boss's review in PROC goes to the deputy only, as a list of user names.
            assertEquals(Collections.singletonList(deputy), service.getRedirections(boss, PROC, "review").stream()
                    .map(User::getUserName).collect(Collectors.toList()));
            // OLD's review has the performer clerk too, but the substitution's role is PROC's
            assertTrue(service.getRedirections(boss, OLD, "review").isEmpty());
        } finally {
            // The substitution rows go first because they point at the role and at both users; the
            // roles and then the users follow.
            TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
                session.createSQLQuery("delete from pm_substitution where substituted = :boss").setString("boss", boss)
                        .executeUpdate();
                session.createSQLQuery("delete from pm_role where packageid = :pkg").setString("pkg", PKG)
                        .executeUpdate();
                session.createSQLQuery("delete from usertable where userid in (:boss, :deputy)").setString("boss", boss)
                        .setString("deputy", deputy).executeUpdate();
            });
        }
    }

    private static User user(Session session, String userName) {
        // uniqueResult expects at most one match, which the run suffix in the user names ensures.
        return (User) session.createQuery("from User u where u.userName = :userName").setString("userName", userName)
                .uniqueResult();
    }

    private static List<String> typesOfPackage(List<ProcessType> types) {
        // Keeps only this test's package and formats each entry as "defId packageId name", so a
        // whole list can be compared at once.
        return types.stream().filter(type -> type.getPackageId().equals(PKG))
                .map(type -> type.getProcessDefId() + " " + type.getPackageId() + " " + type.getName())
                .collect(Collectors.toList());
    }
}
