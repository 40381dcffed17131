/*
 * Runs Authorization against the test engine's database: one test grants, checks and deletes
 * rights for a user and a group, the other filters a document query by protections. Each test adds
 * a random eight-character suffix to its user, group and process names. This lets rows and
 * recorded changes from one run be told apart, and each test deletes its rows in a finally block.
 * RecordingListener gathers rights-change notifications into the static CHANGES list, which
 * changesOf narrows to the current run.
 */
package com.talrarex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.authorization.RightsManager;
import com.talrarex.util.menuitem.MenuTabCache;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.archive.DocumentProtectionService;
import com.valdador.pwfl.test.TestContext;
import com.valdador.pwfl.test.TestEngine;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class AuthorizationTest {

    /** Changes of rights heard, as "resource/isGroup". */
    static final List<String> CHANGES = new CopyOnWriteArrayList<>();

    /** Found by RightsManager like every ChangeRightListener of the application's packages. */
    public static class RecordingListener implements ChangeRightListener {
        @Override
        public void rightChanged(String resourceId, boolean isGroup) {
            // CHANGES is a CopyOnWriteArrayList, so adds from any thread do not conflict with the
            // stream in changesOf.
            CHANGES.add(resourceId + "/" + isGroup);
        }
    }

    @Test
    void checksRightsOfUsersAndTheirGroups() throws Exception {
        TestEngine.start();
        // For example "3f9a1c07"; it ends every name below, and changesOf filters on it.
        String run = UUID.randomUUID().toString().substring(0, 8);
        String member = "member-" + run, outsider = "outsider-" + run, group = "group-" + run, process = "proc-" + run;
        String create = RightTreeBuilder.builder().system().workflow().processes().create().build();
        String createProcess = RightTreeBuilder.builder().system().workflow().processes().create().custom(process).build();
        String reports = RightTreeBuilder.builder().system().reports().build();
        // The custom step adds the process name as one more dotted segment below create.
        assertEquals("System.Workflow.Processes.create." + process, createProcess);
        try {
            TestContext.sql("insert into usertable (userid) values (?), (?)", member, outsider);
            TestContext.sql("insert into grouptable (groupid) values (?)", group);
            // Membership links the two rows by their oid columns, not by the names.
            TestContext.sql("insert into usergrouptable (userid, groupid) select u.oid, g.oid from usertable u, grouptable g"
                    + " where u.userid = ? and g.groupid = ?", member, group);
            // Primes the member's menu cache with "menu before"; the later call returns "menu
            // after" only if the entry was cleared.
            MenuTabCache.get(member, user -> Arrays.asList("menu before"));
            // The cast chooses which functional interface the lambda implements for
            // doInHibernateTransaction.
            TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
                RightsManager.addRight(session, outsider, false, createProcess);
                RightsManager.addRight(session, group, true, reports);
            });
            // One notification for each addRight, in call order, with false for the user and true
            // for the group.
            assertEquals(Arrays.asList(outsider + "/false", group + "/true"), changesOf(run));
            // the group's change cleared its member's menu (MenuTabCacheListener)
            assertEquals(Arrays.asList("menu after"), MenuTabCache.get(member, user -> Arrays.asList("menu after")));

            // granted on the path itself, only below it, not at all
            assertEquals(0, Authorization.CheckRight(createProcess, outsider, false));
            // create is the parent of createProcess, and the outsider holds only the child, so the
            // answer is 1.
            assertEquals(1, Authorization.CheckRight(create, outsider, false));
            // Reports was granted only to the group, which the outsider is not in.
            assertEquals(-1, Authorization.CheckRight(reports, outsider, false));
            // through the group, and on a path below the granted one
            assertEquals(Arrays.asList(group), TransactionWrapper.get().doInJdbcConnection(
                    connection -> Authorization.GetGroups(connection, member)));
            // The member inherits the group's reports right, and reports.42 lies below it, so it
            // counts as held (0).
            assertEquals(0, Authorization.CheckRight(reports + ".42", member, false));
            // The outsider's right is not shared with the member.
            assertEquals(-1, Authorization.CheckRight(createProcess, member, false));
            // With the fourth argument true, the right on reports still counts on reports itself
            // but not on reports.42, unlike CheckRight above.
            assertEquals(0, Authorization.checkRight(reports, member, false, true));
            assertEquals(-1, Authorization.checkRight(reports + ".42", member, false, true));

            // deleteRight answers true when it removed an existing right.
            TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session ->
                    assertTrue(RightsManager.deleteRight(session, group, true, reports)));
            assertEquals(-1, Authorization.CheckRight(reports, member, false));
            // The deletion notifies listeners as well, which adds a second group/true entry.
            assertEquals(Arrays.asList(outsider + "/false", group + "/true", group + "/true"), changesOf(run));
        } finally {
            // Rights and memberships are removed before the groups and users that they refer to.
            TestContext.sql("delete from pm_right where resource_id in (?, ?)", outsider, group);
            TestContext.sql("delete from usergrouptable where groupid in (select oid from grouptable where groupid = ?)", group);
            TestContext.sql("delete from grouptable where groupid = ?", group);
            TestContext.sql("delete from usertable where userid in (?, ?)", member, outsider);
        }
    }

    @Test
    void documentQueryKeepsOnlyWhatTheProtectionsOfUserOrGroupAllow() throws Exception {
        TestEngine.start();
        String run = UUID.randomUUID().toString().substring(0, 8);
        String member = "reader-" + run, outsider = "free-" + run, group = "readers-" + run;
        DocumentClass documentClass = new DocumentClass();
        documentClass.setName("protected-" + run);
        // The generated id names the class's index table, for example id 7 gives pm_idx0007.
        long classId = TransactionWrapper.get().doInHibernateTransaction(
                (TransactionWrapper.HibernateCallable<Long>) session -> (Long) session.save(documentClass));
        String table = "pm_idx000" + classId;
        try {
            // The protections below name index ids 1 and 2, which match the columns idx0001 and
            // idx0002.
            TestContext.sql("create table " + table + " (id bigserial primary key, fileid bigint, idx0001 varchar(20), idx0002 varchar(20))");
            // The doubled quote stores the value D's in row 4.
            TestContext.sql("insert into " + table + " (fileid, idx0001, idx0002) values (1, 'A', 'y'), (2, 'B', 'x'), (3, 'C', 'y'), (4, 'D''s', 'y')");
            TestContext.sql("insert into usertable (userid) values (?), (?)", member, outsider);
            TestContext.sql("insert into grouptable (groupid) values (?)", group);
            TestContext.sql("insert into usergrouptable (userid, groupid) select u.oid, g.oid from usertable u, grouptable g"
                    + " where u.userid = ? and g.groupid = ?", member, group);
            DocumentProtectionService protections = SpringContext.getBean(DocumentProtectionService.class);
            // the member: index 1 is A or B, and index 2 is not x; the group: index 1 is C
            protections.createDocumentProtection(protection(classId, member, false, "1", "A;B", "="));
            protections.createDocumentProtection(protection(classId, member, false, "2", "x", "<>"));
            // The group's protection has no condition type and still keeps only C. Rows pass when
            // either the member's or the group's protections allow them: file 1 (A, y) by the
            // member's rules, file 3 (C) by the group's; file 2 fails index 2 <> x, and file 4
            // fits neither.
            protections.createDocumentProtection(protection(classId, group, true, "1", "C", null));

            // The query is a fragment that starts at FROM; fileIds adds the SELECT in front and
            // the ORDER BY after it.
            String query = " FROM " + table + " itab WHERE 1 = 1";
            assertEquals(Arrays.asList(1L, 3L), fileIds(Authorization.GetDocClassConditionProtection(query, member, String.valueOf(classId))));
            // A user with no protections on the class, alone or through a group, gets the query
            // back unchanged.
            assertEquals(query, Authorization.GetDocClassConditionProtection(query, outsider, String.valueOf(classId)));
        } finally {
            // The protections go first because they refer to the class, and the class row is
            // deleted after its table.
            TestContext.sql("delete from pm_document_protection where docclassid = ?", classId);
            TestContext.sql("drop table if exists " + table);
            TestContext.sql("delete from pm_docclasses where id = ?", classId);
            TestContext.sql("delete from usergrouptable where groupid in (select oid from grouptable where groupid = ?)", group);
            TestContext.sql("delete from grouptable where groupid = ?", group);
            TestContext.sql("delete from usertable where userid in (?, ?)", member, outsider);
        }
    }

    /**
     * The holder is a user or a group, as isGroup says, and the index id goes into the protector
     * field.
     */
    private static DocumentProtection protection(long classId, String holder, boolean isGroup, String indexId,
            String condition, String conditionType) {
        DocumentProtection protection = new DocumentProtection();
        protection.setDocumentClass(new DocumentClass(classId));
        protection.setUserId(holder);
        protection.setIsGroup(isGroup);
        protection.setProtector(indexId);
        protection.setCondition(condition);
        protection.setConditionType(conditionType);
        return protection;
    }

    private static List<Long> fileIds(String query) {
        return TransactionWrapper.get().doInJdbcConnection(connection -> {
            List<Long> ids = new java.util.ArrayList<>();
            try (java.sql.Statement statement = connection.createStatement();
                    java.sql.ResultSet rs = statement.executeQuery("SELECT fileid" + query + " ORDER BY fileid")) {
                while (rs.next()) {
                    ids.add(rs.getLong(1));
                }
            }
            return ids;
        });
    }

    private static List<String> changesOf(String run) {
        // Keeps insertion order and drops entries from other tests or runs, which share the static
        // list.
        return Arrays.asList(CHANGES.stream().filter(change -> change.contains(run)).toArray(String[]::new));
    }


}
