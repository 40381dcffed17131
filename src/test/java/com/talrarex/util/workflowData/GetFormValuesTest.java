/*
 * Drives GetFormValues through three value sources selected by sVariableExtendedAttributeValue.
 * ROLEUSERS lists users who hold a role or belong to a group. userList pages every user matching
 * search text. A value of neither kind is read as literal lines. Each mode is checked for its
 * count from getDataChooserResultSize and for pages from getDataChooserResult. That method takes a
 * start index, a page size, a sort field and direction, the filter criteria and the keys map.
 * Users, the group and the membership row are created before the try block and removed in finally.
 */
package com.talrarex.util.workflowData;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.test.TestContext;
import com.valdador.pwfl.test.TestEngine;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.enhydra.shark.Shark;
import org.junit.jupiter.api.Test;

class GetFormValuesTest {

    /**
     * Base-36 run suffix that makes every package, group and user id unique; the userList query
     * later searches for it.
     */
    private static final String RUN = Long.toString(System.nanoTime(), 36);

    @Test
    void usersOfRoleAndGroupPagedUserListAndLiteralValues() throws Exception {
        String pkg = "gfpkg_" + RUN, proc = "gfproc_" + RUN, group = "gfgroup_" + RUN;
        String ann = "gfann_" + RUN, bob = "gfbob_" + RUN, cid = "gfcid_" + RUN;
        TestEngine.start();
        TestEngine.loadPackage("<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"" + pkg + "\"><WorkflowProcesses>"
                + "<WorkflowProcess Id=\"" + proc + "\" Name=\"Form\"><Activities><Activity Id=\"fill\" Name=\"Fill\">"
                + "<Implementation><No/></Implementation><Performer>clerk</Performer></Activity></Activities>"
                + "</WorkflowProcess></WorkflowProcesses></Package>");
        // ann and bob hold role clerk through their positions, cid is in group
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
            // Ann and Bob get positions under the clerk role, and the names set on their users are
            // what the chooser sorts and filters on.
            Role clerk = TestEngine.role(session, pkg, proc, "clerk");
            name(TestEngine.position(session, ann, null, clerk).getUser(), "Ann", "Zorn");
            name(TestEngine.position(session, bob, null, clerk).getUser(), "Bob", "Adler");
        });
        // Cid holds no position and reaches the ROLEUSERS result only through group membership.
        TestContext.sql("insert into usertable (userid, firstname, lastname) values (?, 'Cid', 'Moser')", cid);
        TestContext.sql("insert into grouptable (groupid) values (?)", group);
        // Links cid to the group by their generated oid keys, looked up by user id and group id.
        TestContext.sql("insert into usergrouptable (userid, groupid) select u.oid, g.oid from usertable u, grouptable g"
                + " where u.userid = ? and g.groupid = ?", cid, group);
        try {
            String processId = new SharkTransactionTemplate().execute((transaction, status) -> Shark.getInstance()
                    .startProcess(transaction, pkg, proc, "tester", Collections.<String, Object>emptyMap()));
            String activityId = TransactionWrapper.get().doInHibernateTransaction(
                    (TransactionWrapper.HibernateCallable<String>) session -> (String) session
                            .createSQLQuery("select id from activities where processid = :p")
                            .setString("p", processId).uniqueResult());
            GetFormValues chooser = new GetFormValues();
            Map<String, String> keys = new HashMap<>();
            keys.put("sVariableExtendedAttributeValue", "ROLEUSERS");
            // Role and GROUP entries are separate lines, and the result is their union: the two
            // clerks plus the group member.
            keys.put("sActivityExtendedAttributeValue", "Role=clerk\nGROUP=" + group);
            keys.put("sProcessId", processId);
            keys.put("sActivityId", activityId);
            keys.put("sUserName", "tester");
            keys.put("sWorkflowVariableId", "pick");
            Map<String, String> criteria = new HashMap<>();
            // ordered by last name: Adler (bob), Moser (cid), Zorn (ann); the second page of two holds ann
            assertEquals(3, chooser.getDataChooserResultSize(criteria, keys));
            // Start 0 with size 2, sorted by last name ascending, gives Adler then Moser.
            assertEquals(Arrays.asList(bob, cid), ids(chooser.getDataChooserResult(0, 2, "FIELD_DATA_LAST_NAME", "ASC",
                    criteria, keys), "FIELD_DATA_USER_ID"));
            assertEquals(Collections.singletonList(ann), ids(chooser.getDataChooserResult(2, 2, "FIELD_DATA_LAST_NAME",
                    "ASC", criteria, keys), "FIELD_DATA_USER_ID"));
            // A first-name criterion of lowercase b keeps only Bob, so this filter ignores case.
            criteria.put("FIELD_DATA_FIRST_NAME", "b");
            assertEquals(Collections.singletonList("Bob"), ids(chooser.getDataChooserResult(0, 10, "FIELD_DATA_LAST_NAME",
                    "ASC", criteria, keys), "FIELD_DATA_FIRST_NAME"));

            // every user matching the query, paged by user name
            keys.put("sVariableExtendedAttributeValue", "userList");
            criteria.clear();
            // The query is the run suffix, which every user id created here contains; the size of
            // 3 shows exactly those users match.
            criteria.put("GetDataChooserContentServlet_parameter_query", "_" + RUN);
            assertEquals(3, chooser.getDataChooserResultSize(criteria, keys));
            // In descending user id order the prefixes gfcid, gfbob and gfann put cid and bob on
            // the first page and ann, checked by the last name Zorn, on the second.
            assertEquals(Arrays.asList(cid, bob), ids(chooser.getDataChooserResult(0, 2, "FIELD_DATA_USER_ID", "DESC",
                    criteria, keys), "FIELD_DATA_USER_ID"));
            assertEquals(Collections.singletonList("Zorn"), ids(chooser.getDataChooserResult(2, 2, "FIELD_DATA_USER_ID",
                    "DESC", criteria, keys), "FIELD_DATA_LAST_NAME"));
            // opened without search text: every user
            criteria.clear();
            // A page size of Integer.MAX_VALUE fetches everything, and the size call must report
            // the same count as this list.
            List<String> everyone = ids(chooser.getDataChooserResult(0, Integer.MAX_VALUE, "FIELD_DATA_USER_ID", "DESC",
                    criteria, keys), "FIELD_DATA_USER_ID");
            assertTrue(everyone.containsAll(Arrays.asList(ann, bob, cid)));
            assertEquals(everyone.size(), chooser.getDataChooserResultSize(criteria, keys));

            // literal lines and a <variable> line whose value gives more lines, filtered by the query
            keys.put("sVariableExtendedAttributeValue", "red\r\ngreen\n<shades>");
            criteria.put("shades", "blue\nbrown");
            // The query R ignores case and keeps red, green and brown but drops blue, leaving 3.
            criteria.put("GetDataChooserContentServlet_parameter_query", "R");
            assertEquals(3, chooser.getDataChooserResultSize(criteria, keys));
            // Start 1 skips red, and size 5 exceeds the two lines remaining. Each row carries its
            // value under the workflow variable id pick, and a null sort field keeps the lines in
            // order.
            assertEquals(Arrays.asList("green", "brown"), ids(chooser.getDataChooserResult(1, 5, null, "ASC", criteria,
                    keys), "pick"));
        } finally {
            // Memberships are deleted before the group they point to.
            TestContext.sql("delete from usergrouptable where groupid in (select oid from grouptable where groupid = ?)",
                    group);
            TestContext.sql("delete from grouptable where groupid = ?", group);
            // Positions are found by symbol, which is the user id prefixed with p.
            TestContext.sql("delete from pm_positions where positionsymbol in (?, ?)", "p" + ann, "p" + bob);
            TestContext.sql("delete from pm_role where packageid = ?", pkg);
            TestContext.sql("delete from usertable where userid in (?, ?, ?)", ann, bob, cid);
        }
    }

    private static void name(User user, String firstName, String lastName) {
        user.setFirstName(firstName);
        user.setLastName(lastName);
    }

    /**
     * Maps each row to one field, keeping row order, so page contents can be compared as lists.
     */
    private static List<String> ids(List<Map<String, String>> rows, String field) {
        return rows.stream().map(row -> row.get(field)).collect(Collectors.toList());
    }
}
