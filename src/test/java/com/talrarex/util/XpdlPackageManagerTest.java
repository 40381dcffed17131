/*
 * Checks what XpdlPackageManager reports for packages loaded through the test engine: numbered
 * versions, process and activity definitions, refused packages, and the names stored for
 * translation lookups. XPDL text is built by xpdl() and activity(), and every id carries the
 * per-run token so packages from earlier runs do not collide. The engine is started once before
 * all tests.
 */
package com.talrarex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.util.workflowData.ActivityData;
import com.valdador.pwfl.test.TestContext;
import com.valdador.pwfl.test.TestEngine;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.xpdl.exception.XpdlPackageValidationException;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.enhydra.shark.api.client.wfservice.PackageInvalid;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class XpdlPackageManagerTest {

    /**
     * Base-36 millisecond token appended to package and process ids.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

    @BeforeAll
    static void start() throws Exception {
        TestEngine.start();
    }

    /** A package with one process, its activities in order, and the package variable "note". */
    static String xpdl(String pkgId, String procId, String... activities) {
        // The package declares the string variable "note", the process declares the integer
        // "amount" with initial value 5, and the process carries the extended attribute Color=red.
        StringBuilder xml = new StringBuilder("<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"" + pkgId + "\">"
                + "<DataFields><DataField Id=\"note\" Name=\"Note\"><DataType><BasicType Type=\"STRING\"/></DataType>"
                + "</DataField></DataFields><WorkflowProcesses><WorkflowProcess Id=\"" + procId + "\" Name=\"Order\">"
                + "<DataFields><DataField Id=\"amount\" Name=\"Amount\"><DataType><BasicType Type=\"INTEGER\"/></DataType>"
                + "<InitialValue>5</InitialValue></DataField></DataFields><Activities>");
        // Activities are appended in argument order, which is the order the activity-list
        // assertions expect.
        for (String activity : activities) {
            xml.append(activity);
        }
        return xml.append("</Activities><ExtendedAttributes><ExtendedAttribute Name=\"Color\" Value=\"red\"/>"
                + "</ExtendedAttributes></WorkflowProcess></WorkflowProcesses></Package>").toString();
    }

    /**
     * Each activity is named "<id> task", and the given extended-attribute XML is placed as is.
     */
    static String activity(String id, String extendedAttributes) {
        return "<Activity Id=\"" + id + "\" Name=\"" + id + " task\"><Implementation><No/></Implementation>"
                + "<Performer>clerk</Performer><ExtendedAttributes>" + extendedAttributes + "</ExtendedAttributes></Activity>";
    }

    @Test
    void loadsPackageVersionsAndReadsTheirDefinitions() throws Exception {
        String pkgId = "pkg_" + RUN;
        String procId = "order_" + RUN;
        XpdlPackageManager manager = XpdlPackageManager.getInstance();
        Package first = TestEngine.loadPackage(xpdl(pkgId, procId,
                activity("accept", "<ExtendedAttribute Name=\"Form\" Value=\"accept.jsp\"/>"), activity("approve", "")));

        // The first load of a package id gets internal version "1".
        assertEquals("1", first.getInternalVersion());
        List<WorkflowProcess> processes = manager.getAllWorkflowProcessesForPackage(manager.getPackage(pkgId, "1"));
        assertEquals(1, processes.size());
        WorkflowProcess process = processes.get(0);
        assertEquals(Arrays.asList("accept", "approve"), ids(process.getActivities().toElements()));
        assertEquals("accept.jsp", process.getActivity("accept").getExtendedAttributes()
                .getFirstExtendedAttributeForName("Form").getVValue());
        assertEquals("red", process.getExtendedAttributes().getFirstExtendedAttributeForName("Color").getVValue());
        // Package-level variables come before process-level ones: note, then amount.
        assertEquals(Arrays.asList("note", "amount"), process.getAllVariables().keySet().stream().collect(Collectors.toList()));
        DataField amount = process.getDataField("amount");
        assertEquals("INTEGER", amount.getDataType().getDataTypes().getBasicType().getType());
        assertEquals("5", amount.getInitialValue());

        // Loading the same package id again, now with three activities, creates version "2".
        TestEngine.loadPackage(xpdl(pkgId, procId, activity("accept", ""), activity("approve", ""), activity("archive", "")));

        assertEquals(Arrays.asList("1", "2"), manager.getAllPackageVersions(pkgId).stream()
                .map(Package::getInternalVersion).collect(Collectors.toList()));
        // A process definition id resolves to the latest version of its package.
        assertEquals("2", manager.getPackageByProcessDefinitionId(procId).getInternalVersion());
        assertEquals(pkgId, manager.getPackageIdByProcessDefinitionId(procId));
        assertEquals(3, manager.getPackage(pkgId, "2").getWorkflowProcess(procId).getActivities().size());
        // Version 1 keeps its own two activities after version 2 is loaded.
        assertEquals(2, manager.getPackage(pkgId, "1").getWorkflowProcess(procId).getActivities().size());
    }

    @Test
    void refusesPackagesThatAreInvalidOrRedefineAnotherPackagesProcess() throws Exception {
        String procId = "shared_" + RUN;
        TestEngine.loadPackage(xpdl("owner_" + RUN, procId, activity("a", "")));

        // A different package that defines a process id already owned by another package is
        // refused.
        assertThrows(XpdlPackageValidationException.class,
                () -> TestEngine.loadPackage(xpdl("other_" + RUN, procId, activity("a", ""))));
        // The refused package leaves no version behind, and the process still belongs to its first
        // package.
        assertTrue(XpdlPackageManager.getInstance().getAllPackageVersions("other_" + RUN).isEmpty());
        assertEquals("owner_" + RUN, XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procId));
        // The XML is not closed, so loading fails with PackageInvalid.
        assertThrows(PackageInvalid.class, () -> TestEngine.loadPackage("<Package Id=\"broken\">"));
    }

    @Test
    void loadingStoresTheNamesThatTranslationsLookUp() throws Exception {
        String pkgId = "names_" + RUN;
        String procId = "sale_" + RUN;
        // Declares participant boss at package level and clerk at process level, a process
        // description, one activity inside an activity set and one top-level activity.
        String xpdl = "<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"" + pkgId + "\" Name=\"Sales\"><Participants>"
                + "<Participant Id=\"boss\" Name=\"Boss\"/></Participants><WorkflowProcesses><WorkflowProcess Id=\""
                + procId + "\" Name=\"Sale\"><ProcessHeader><Description>Selling</Description></ProcessHeader><Participants>"
                + "<Participant Id=\"clerk\" Name=\"Clerk\"/></Participants><ActivitySets><ActivitySet Id=\"s\"><Activities>"
                + activity("inner", "") + "</Activities></ActivitySet></ActivitySets><Activities>"
                + activity("check", "<ExtendedAttribute Name=\"Form\" Value=\"check.jsp\"/>")
                + "</Activities></WorkflowProcess></WorkflowProcesses></Package>";
        Package pkg = TestEngine.loadPackage(xpdl);
        // a stored text stays when a later version renames the process
        TestEngine.loadPackage(xpdl.replace("Name=\"Sale\"", "Name=\"Sale 2\""));
        // Creates the clerk role row in pm_role; the finally block removes it.
        TransactionWrapper.get().doInHibernateTransaction(
                (TransactionWrapper.HibernateRunnable) session -> TestEngine.role(session, pkgId, procId, "clerk"));
        try {
            ProcesType process = SearchProcessVariable.SearchProcessesTypes(pkg, new I18Nxpdl()).get(0);
            // Version 2 renamed the process to "Sale 2", yet the name read back is still "Sale".
            assertEquals(Arrays.asList("Sale", "Selling"), Arrays.asList(process.getSProcTypeName(), process.getSDescription()));
            // The activity is named "check task"; the lookup uses the upper-case name and still
            // finds it.
            assertNotNull(new ActivityData().GetActivityExtendedAttributesByActivityName(procId, "CHECK TASK"));
            // The key has the form package.process.<procId>.activity.<activityId>. The activity
            // inside the activity set is stored too.
            assertEquals("inner task", new I18Nxpdl().getString(pkgId + ".process." + procId + ".activity.inner"));
            // Participants come back in the order package-level first, then process-level.
            assertEquals(Arrays.asList("Boss", "Clerk"), ((List<?>) new UsersManagement().GetAllPaticipantsForProcess(procId))
                    .stream().map(participant -> ((ParticipantInfo) participant).getName()).collect(Collectors.toList()));
        } finally {
            // Only the role rows are removed; the loaded package versions stay.
            TestContext.sql("delete from pm_role where packageid = ?", pkgId);
        }
    }

    /**
     * Activity ids in list order.
     */
    private static List<String> ids(List<Activity> activities) {
        return activities.stream().map(Activity::getId).collect(Collectors.toList());
    }
}
