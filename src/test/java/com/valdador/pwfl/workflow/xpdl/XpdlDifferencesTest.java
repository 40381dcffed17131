/*
 * Loads two versions of one process and checks the text differences between them. The versions
 * differ in one activity's performer, one removed and one added activity, and a data field's
 * initial value. The expected list puts activity changes before data field changes and names the
 * changed attribute with its old and new value. Comparing a version with itself gives an empty
 * HTML string.
 */
package com.valdador.pwfl.workflow.xpdl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.i18n.I18N;
import com.valdador.pwfl.test.TestEngine;

import java.util.Arrays;
import java.util.Locale;

import org.enhydra.shark.xpdl.elements.Package;
import org.junit.jupiter.api.Test;
import org.springframework.context.i18n.LocaleContextHolder;

class XpdlDifferencesTest {

    private static String xpdl(String pkgId, String procId, String amount, String activities) {
        return "<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"" + pkgId + "\"><WorkflowProcesses>"
                + "<WorkflowProcess Id=\"" + procId + "\"><DataFields><DataField Id=\"amount\" Name=\"Amount\">"
                + "<DataType><BasicType Type=\"INTEGER\"/></DataType><InitialValue>" + amount + "</InitialValue>"
                + "</DataField></DataFields><Activities>" + activities + "</Activities></WorkflowProcess>"
                + "</WorkflowProcesses></Package>";
    }

    private static String activity(String id, String name, String performer) {
        return "<Activity Id=\"" + id + "\" Name=\"" + name + "\"><Implementation><No/></Implementation>"
                + "<Performer>" + performer + "</Performer></Activity>";
    }

    @Test
    void listsAddedRemovedAndChangedElementsOfAProcessBetweenTwoVersions() throws Exception {
        TestEngine.start();
        // The run-specific suffix gives a new package, so the two loads become its versions 1 and
        // 2.
        String run = Long.toString(System.nanoTime(), 36);
        String pkgId = "diff_" + run;
        String procId = "order_" + run;
        Package base = TestEngine.loadPackage(xpdl(pkgId, procId, "5",
                activity("accept", "Accept", "clerk") + activity("approve", "Approve", "clerk")));
        Package changed = TestEngine.loadPackage(xpdl(pkgId, procId, "7",
                activity("accept", "Accept", "manager") + activity("ship", "Ship", "clerk")));
        // English is set so the labels built through I18N match the expected texts; resetting it
        // in finally keeps the locale from leaking into other tests.
        LocaleContextHolder.setLocale(Locale.ENGLISH);
        try {
            XpdlDifferences differences = new XpdlDifferences(new I18N());

            assertEquals(Arrays.asList("Changed: accept 'Accept' (Performer: 'clerk' -> 'manager')",
                    "Removed: approve 'Approve'", "Added: ship 'Ship'",
                    "Changed: amount 'Amount' (InitialValue: '5' -> '7')"),
                    differences.getProcessDifferences(base, changed, procId));
            // Version "2" against itself has nothing to list, so the result is empty.
            assertEquals("", differences.getAllXpdlDifferencesHtml(pkgId, "2", "2"));
        } finally {
            LocaleContextHolder.resetLocaleContext();
        }
    }
}
