/*
 * Exercises ActivityData against a workflow package loaded into the test engine. The definition's
 * extended attributes yield an accept button. Pressing that button runs its actions on a context
 * map. getVariableSetValues splits semicolon-separated variables into table columns. The package
 * is loaded and the clerk role is created before the process starts. The started process and its
 * single activity row supply the ids that the button action and the column reader need. Rows
 * written to pm_variableset and pm_role are deleted afterwards so a later run does not see them.
 */
package com.talrarex.util.workflowData;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.util.ActionButtons;
import com.valdador.pwfl.test.TestEngine;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.Shark;
import org.junit.jupiter.api.Test;

class ActivityDataTest {

    /**
     * Base-36 nanosecond clock reading, appended to the package and process ids so each run loads
     * a definition whose ids do not collide with rows left by earlier runs.
     */
    private static final String RUN = Long.toString(System.nanoTime(), 36);

    private static final String PKG = "adpkg_" + RUN;

    private static final String PROC = "adproc_" + RUN;

    @Test
    void buttonsAndTheirAssignmentsComeFromTheActivitysExtendedAttributes() throws Exception {
        TestEngine.start();
        // The button attribute is a series of key=value lines joined by the XML newline reference
        // &#10;. A condition line guards the action line before it. One action may set several
        // variables separated by commas. &lt;USERNAME&gt; is the escaped form of a placeholder
        // that the assertions show is replaced by the acting user's name.
        String button = "actionName=approve&#10;buttonName=Approve&#10;checkForm=true&#10;confirmButton=false"
                + "&#10;saveButton=true&#10;Template=offer&#10;DocClass=offers&#10;action=note=approved,who=&lt;USERNAME&gt;"
                + "&#10;action=copy=status&#10;condition=status=='done'&#10;action=flag=yes&#10;condition=amount>1 AND amount==5";
        // Every variable the actions write or the column reader reads is declared as a STRING data
        // field. OTHER is a second extended attribute that counts toward the attribute total but
        // produces no button.
        TestEngine.loadPackage("<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"" + PKG + "\"><WorkflowProcesses>"
                + "<WorkflowProcess Id=\"" + PROC + "\" Name=\"Buttons\"><DataFields>" + field("note") + field("who")
                + field("copy") + field("status") + field("flag") + field("cols") + field("cols2") + "</DataFields><Activities>"
                + "<Activity Id=\"check\" Name=\"Check\"><Implementation><No/></Implementation><Performer>clerk</Performer>"
                + "<ExtendedAttributes><ExtendedAttribute Name=\"ACTION_ACCEPT_BUTTON\" Value=\"" + button + "\"/>"
                + "<ExtendedAttribute Name=\"OTHER\" Value=\"x\"/></ExtendedAttributes></Activity></Activities>"
                + "</WorkflowProcess></WorkflowProcesses></Package>");
        // Creates the performer role clerk for this package and process; the finally block deletes
        // it again by package id.
        TransactionWrapper.get().doInHibernateTransaction(
                (TransactionWrapper.HibernateRunnable) session -> TestEngine.role(session, PKG, PROC, "clerk"));
        try {
            ActivityData data = new ActivityData();
            // Both extended attributes are returned whatever their name, while only
            // ACTION_ACCEPT_BUTTON becomes a button.
            assertEquals(2, data.GetActivityExtendedAttributesByActivityDefId(PROC, "check").size());
            List<ActionButtons> buttons = data.GetActivityAdditionalButtonsByActivityDefId(PROC, "check");
            assertEquals(1, buttons.size());
            ActionButtons accept = buttons.get(0);
            // The type follows from the attribute name, and destination is ALL even though the
            // attribute sets none.
            assertEquals("acceptButton", accept.getType());
            assertEquals("approve", accept.getActionName());
            assertEquals("Approve", accept.getButtonName());
            assertEquals("true", accept.getCheckForm());
            assertEquals("false", accept.getConfirmButton());
            assertEquals("true", accept.getSaveButton());
            assertEquals("ALL", accept.getDestination());
            assertEquals(Arrays.asList("offer", "offers"), Arrays.asList(accept.getTemplate(), accept.getDocClass()));

            Map<String, Object> start = new HashMap<>();
            start.put("cols", "a;b;c");
            start.put("cols2", "x");
            // The start map seeds cols and cols2, which getVariableSetValues reads later.
            String processId = new SharkTransactionTemplate().execute((transaction, status) -> Shark.getInstance()
                    .startProcess(transaction, PKG, PROC, "tester", start));
            // The process has one activity, so uniqueResult returns its id.
            String activityId = TransactionWrapper.get().doInHibernateTransaction(
                    (TransactionWrapper.HibernateCallable<String>) session -> (String) session
                            .createSQLQuery("select id from activities where processid = :p")
                            .setString("p", processId).uniqueResult());

            // the first action always applies; the second only when status is 'done'; the third when
            // both of its conditions hold, each with its own operator
            Map<String, Object> context = new HashMap<>();
            context.put("status", "open");
            context.put("copy", "");
            context.put("amount", 70);
            // With status open and amount 70, only the unconditional action runs: note is set and
            // the placeholder in who becomes the user anna, while copy stays empty and flag stays
            // unset.
            data.PerformAdditionalButtonAction(processId, activityId, "anna", "approve", context);
            assertEquals("approved", context.get("note"));
            assertEquals("anna", context.get("who"));
            assertEquals("", context.get("copy"));
            assertEquals(null, context.get("flag"));
            context.put("status", "done");
            context.put("amount", 5);
            // With status done and amount 5, copy takes the value of status, and both amount>1 and
            // amount==5 hold, so flag is set.
            data.PerformAdditionalButtonAction(processId, activityId, "anna", "approve", context);
            assertEquals("done", context.get("copy"));
            assertEquals("yes", context.get("flag"));
            // an INTEGER variable's value is a Long, and is compared too
            context.remove("flag");
            // 70L passes amount>1 but fails amount==5, so the removed flag is not set again.
            context.put("amount", 70L);
            data.PerformAdditionalButtonAction(processId, activityId, "anna", "approve", context);
            assertEquals(null, context.get("flag"));

            // columns of the table come from the context, padded to the longest, and are kept for the activity
            Map<String, String[]> columns = ActivityData.getVariableSetValues(processId, activityId,
                    new String[] {"cols", "cols2"});
            // cols splits into three entries, and cols2 has one, padded with two empty strings to
            // the same length.
            assertArrayEquals(new String[] {"a", "b", "c"}, columns.get("cols"));
            assertArrayEquals(new String[] {"x", "", ""}, columns.get("cols2"));
            // After the stored row is changed, a second read returns q and r, so later calls read
            // pm_variableset rather than the start values.
            TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
                session.createSQLQuery("update pm_variableset set value = 'q;r' where processid = :p and variableid = 'cols'")
                        .setString("p", processId).executeUpdate();
            });
            assertArrayEquals(new String[] {"q", "r"}, ActivityData.getVariableSetValues(processId, activityId,
                    new String[] {"cols", "cols2"}).get("cols"));
            // Removes the rows the column reader stored for this process.
            TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
                session.createSQLQuery("delete from pm_variableset where processid = :p").setString("p", processId)
                        .executeUpdate();
            });
        } finally {
            TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
                session.createSQLQuery("delete from pm_role where packageid = :pkg").setString("pkg", PKG)
                        .executeUpdate();
            });
        }
    }

    /**
     * Builds a STRING data field declaration for the given id.
     */
    private static String field(String id) {
        return "<DataField Id=\"" + id + "\"><DataType><BasicType Type=\"STRING\"/></DataType></DataField>";
    }
}
