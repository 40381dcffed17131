/*
 * Loads a package whose review activity has a multi-line SET_ASSIGNMENT value and checks how
 * SetAssignmentDefinition.parse reads it. Keys come back lower-cased and keys and values trimmed.
 * Lines without exactly one equals sign or with an empty value are dropped. A later line with the
 * same key, in any case, replaces an earlier one. An activity without the attribute parses to
 * null.
 */
package com.talrarex.enhydra.assignment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.test.TestEngine;

import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SetAssignmentDefinitionTest {

    @BeforeAll
    static void start() throws Exception {
        TestEngine.start();
    }

    @Test
    void parsesTheAssignmentLinesOfALoadedActivity() throws Exception {
        String run = Long.toString(System.nanoTime(), 36);
        String procId = "assign_" + run;
        // &#10; keeps the line breaks, which XML turns into spaces in attribute values otherwise.
        TestEngine.loadPackage("<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"assignpkg_" + run + "\">"
                + "<WorkflowProcesses><WorkflowProcess Id=\"" + procId + "\"><Activities>"
                + "<Activity Id=\"review\"><ExtendedAttributes><ExtendedAttribute Name=\"SET_ASSIGNMENT\""
                + " Value=\"newAssignment = boss&#10;Superior=manager&#10;ou=&#10;no pair&#10;a=b=c&#10;superior=chief\"/>"
                + "</ExtendedAttributes></Activity><Activity Id=\"archive\"/></Activities></WorkflowProcess>"
                + "</WorkflowProcesses></Package>");
        // Fetches the loaded process back by id, so its activities are read as the engine parsed
        // them.
        WorkflowProcess process = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(procId)
                .getWorkflowProcess(procId);

        SetAssignmentDefinition definition = SetAssignmentDefinition.parse(process.getActivity("review")
                .getExtendedAttributes());

        Map<String, String> expected = new HashMap<String, String>();
        expected.put("newassignment", "boss");
        expected.put("superior", "chief");
        // Worked from the input: Superior=manager is replaced by superior=chief, while ou=, no
        // pair and a=b=c leave no entry.
        assertEquals(expected, definition.getAttributes());
        assertEquals("boss", definition.getNewAssignment());
        assertFalse(definition.isRoleAssignment());
        // archive has no extended attributes, and parse returns null rather than an empty
        // definition.
        assertNull(SetAssignmentDefinition.parse(process.getActivity("archive").getExtendedAttributes()));
    }
}
