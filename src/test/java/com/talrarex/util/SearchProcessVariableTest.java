/*
 * Starts two processes of a freshly loaded definition, each with a different city, indexes them,
 * and runs the process and task searches as the clerk holding the activity's role. A search form
 * pairs the definition id with the variable's name, type, value and show flag. Matching processes
 * come back with the shown value in getCnt, and the size methods count the same matches. The task
 * search returns the clerk's open review task. The finally block removes the role holder and the
 * per-process table named by DBUtils.getProcessTypesTable.
 */
package com.talrarex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.struts.form.VariableListForm;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.test.TestContext;
import com.valdador.pwfl.test.TestEngine;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.rodo.service.PmIdxSynchronizationAdapter;

import java.util.Collections;
import java.util.List;

import org.enhydra.shark.Shark;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class SearchProcessVariableTest {

    /** The package, its process and the clerk holding the process's role. */
    private static final String PKG = "spv_" + Long.toString(System.nanoTime(), 36), PROC = PKG + "_p", CLERK = PKG + "_c";

    @Test
    void processesAndTasksAreFoundByAVariableAndCounted() throws Exception {
        TestEngine.start();
        TestEngine.loadPackage("<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"" + PKG + "\"><WorkflowProcesses>"
                + "<WorkflowProcess Id=\"" + PROC + "\" Name=\"Search\"><DataFields><DataField Id=\"city\">"
                + "<DataType><BasicType Type=\"STRING\"/></DataType></DataField></DataFields><Activities>"
                + "<Activity Id=\"review\" Name=\"Review\"><Implementation><No/></Implementation><Performer>clerk"
                + "</Performer></Activity></Activities></WorkflowProcess></WorkflowProcesses></Package>");
        // Gives CLERK the clerk role so the review tasks of both processes are assigned to that
        // user.
        TestEngine.roleHolder(PKG, PROC, "clerk", CLERK);
        try {
            PmIdxSynchronizationAdapter index = SpringContext.getBean(PmIdxSynchronizationAdapter.class);
            // Each process starts in its own committed engine transaction and is then synchronized
            // into the index the searches read.
            String warsaw = start("Warsaw");
            index.synchronize(warsaw);
            index.synchronize(start("Cracow"));
            MockHttpServletRequest request = new MockHttpServletRequest();
            // The session's username attribute stands for the logged user in every call below.
            request.getSession().setAttribute("username", CLERK);

            // processes of the definition by the variable's value, shown in the results
            List<SearchProcessVariable> found = SearchProcessVariable.SearchProcessVariablesByQuerry(request,
                    form("Warsaw"), "", "", "", "", "", "", "", "", 0, 0, 0, null);
            assertEquals(1, found.size());
            assertEquals(warsaw, found.get(0).getProcessKey());
            // The first shown value is the city, the only entry marked with setVarShow.
            assertEquals("Warsaw", found.get(0).getCnt()[0]);
            assertEquals(1, SearchProcessVariable.getSizeSearchProcessVariablesByQuerry(request, form("Warsaw"),
                    "", "", "", "", "", "", "", ""));
            // A value held by no process gives an empty list.
            assertEquals(0, SearchProcessVariable.SearchProcessVariablesByQuerry(request, form("Gdansk"), "", "", "",
                    "", "", "", "", "", 0, 0, 0, null).size());

            // the logged user's active tasks in processes with the value
            found = SearchProcessVariable.SearchTaskVariablesByQuerry(request, form("Warsaw"), "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "", "", "", "true", "true", "true", "", "true", 0, 0, 0, null);
            assertEquals(1, found.size());
            assertEquals("Review", found.get(0).getTaskName());
            assertEquals(CLERK, found.get(0).getTaskUser());
            assertTrue(found.get(0).isBCanUserExecute());
            assertEquals(1, SearchProcessVariable.getSizeSearchTaskVariablesByQuerry(request, form("Warsaw"), "", "",
                    "", "", "", "", "", "", "", "", "", "", "", "", "", "", "true", "true", "true", "true", ""));
        } finally {
            TestEngine.removeRoleHolder(PKG, CLERK);
            // Drops the table built for the process definition, if it exists.
            TestContext.sql("drop table if exists " + DBUtils.getProcessTypesTable(PROC));
        }
    }

    /** The process definition first, then the variable searched for and shown. */
    private static VariableListForm[] form(String city) {
        // Only the value is set on the first entry, and it carries the process definition id.
        VariableListForm definition = new VariableListForm();
        definition.setVarValue(PROC);
        VariableListForm variable = new VariableListForm();
        variable.setVarName("city");
        variable.setVarType("STRING");
        variable.setVarValue(city);
        // "on" is the value a ticked HTML checkbox submits.
        variable.setVarShow("on");
        return new VariableListForm[] {definition, variable};
    }

    private static String start(String city) {
        // Returns the id of the new process.
        return new SharkTransactionTemplate().execute((transaction, status) -> Shark.getInstance()
                .startProcess(transaction, PKG, PROC, "tester", Collections.<String, Object>singletonMap("city", city)));
    }
}
