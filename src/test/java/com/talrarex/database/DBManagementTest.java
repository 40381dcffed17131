/*
 * Integration tests that drive DBManagement against the started test engine and its database,
 * checking each result twice: through DBManagement's own readers and directly through JDBC, for
 * example the columns of a document class's table pm_idx000<classId> read from information_schema.
 * Each test makes its rows under names built from a random UUID, so existing data and earlier runs
 * do not collide with it. Each test removes what it made in a finally block, mostly through the
 * raw SQL helpers, deleting child rows before the rows they point to. The helpers sql, columns and
 * dropClass share the transaction wrapper held in tx.
 */
package com.talrarex.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.TestEngine;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import com.talrarex.database.notifications.NotificationDefTable;
import com.talrarex.database.notifications.NotificationProcActTable;
import com.talrarex.database.notifications.NotificationRecipientTable;
import com.talrarex.util.DocumentData;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.view.ViewAccessLevel;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.SpringContext;
import java.io.File;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBManagementTest {

    /**
     * One wrapper serves every helper below. Each test runs both Hibernate work (saving a device)
     * and plain JDBC statements through it.
     */
    private final TransactionWrapper tx = TransactionWrapper.get();

    /**
     * JUnit makes a fresh directory for each test and deletes it afterwards. The second test uses
     * it as the storage path of its device.
     */
    @TempDir
    Path storage;

    /**
     * A class added through DBManagement gets its index table; indexes add, rename and drop their
     * columns; moving up swaps order ids with the one above; the class is then removed.
     */
    @Test
    void documentClassesAndTheirIndexes() throws Exception {
        TestEngine.start();
        DBManagement db = new DBManagement();
        String name = "dc-" + UUID.randomUUID();
        // The maximum order id is null when no document class exists yet, so base falls back to 0.
        // The two new classes take base + 1 and base + 2, for example 6 and 7 when the maximum is
        // 5, and so come after every existing class.
        Long max = db.getMaxOrderDocClass();
        long base = max == null ? 0 : max;
        long first = db.addDocClass(new DocClassTable(name + "a", "first", null, base + 1, null, null, null));
        long second = db.addDocClass(new DocClassTable(name + "b", "second", null, base + 2, null, null, null));
        try {
            // A new class's index table starts with the columns id and fileid, before any index
            // column.
            assertEquals(Arrays.asList("id", "fileid"), columns(first).subList(0, 2));
            // Each added index appends one column named "idx000" plus the index id, so index 12
            // gives idx00012. The assertion below therefore reads the last two columns of the
            // table.
            long a = db.addIndex(index("amount", "integer", 1L, first));
            long b = db.addIndex(index("title", "string", 2L, first));
            assertEquals(Arrays.asList("idx000" + a, "idx000" + b), columns(first).subList(columns(first).size() - 2, columns(first).size()));

            IndexTable renamed = DBManagement.getIndex(String.valueOf(b));
            renamed.setIndexName("subject");
            // Renaming keeps the index's id, and changeIndex returns it. The lookup by the new
            // name in the same class must find that same id.
            assertEquals(b, db.changeIndex(renamed));
            assertEquals(b, (long) db.getIndexByNameInDocClass(String.valueOf(first), "subject").getId());

            // Index b had order 2 and a had order 1. Moving b up swaps their order ids, so the
            // listing turns into subject, amount.
            assertTrue(db.moveDocClassIndexUp(first, b));
            assertEquals(Arrays.asList("subject", "amount"), names(DBManagement.GetAllIndecies(String.valueOf(first))));
            // Deleting an index removes its row and also drops its column from the class's table.
            db.deleteIndex(String.valueOf(a));
            assertEquals(Arrays.asList("subject"), names(DBManagement.GetAllIndecies(String.valueOf(first))));
            assertTrue(!columns(first).contains("idx000" + a));

            // The same swap applies to classes: second takes base + 1 and first takes base + 2, as
            // the next two assertions check. GetAllDocClasses then lists second before first.
            assertTrue(db.moveDocClassUp(second));
            assertEquals(base + 1, (long) db.getDocClassByName(name + "b").getDocClassOrderId());
            assertEquals(base + 2, (long) DBManagement.getDocClass(String.valueOf(first)).getDocClassOrderId());
            ArrayList<DocClassTable> all = db.GetAllDocClasses();
            assertTrue(all.indexOf(find(all, second)) < all.indexOf(find(all, first)));

            // Removes every index of the class at once, leaving an empty list.
            db.deleteIndeciesForDocClass(String.valueOf(first));
            assertEquals(0, DBManagement.GetAllIndecies(String.valueOf(first)).size());
        } finally {
            // Runs even when an assertion fails, so neither class nor its table outlives the test.
            dropClass(first);
            dropClass(second);
        }
    }

    /**
     * Index values saved for files land in the class's table; a search by a text index finds
     * the matches ("alpha" anywhere) sorted by the second index, one page at a time, with the
     * total; a number index matches exactly; an expired document shows as expired.
     */
    @Test
    void documentsSavedSearchedAndExpired() throws Exception {
        TestEngine.start();
        DBManagement db = new DBManagement();
        // The device is saved first so that its generated id can be written into the class row
        // below. Its path is given with a trailing separator.
        Device device = new Device();
        device.setName("dbm storage");
        device.setDevicePath(storage.toString() + File.separator);
        tx.doInHibernateTransaction((Session session) -> session.save(device));
        long classId = db.addDocClass(new DocClassTable("docs-" + UUID.randomUUID(), null, null, null, null, null, null));
        List<Long> files = new ArrayList<>();
        try {
            // The class is bound to the device directly in pm_docclasses, because the constructor
            // call above passes no device.
            sql("UPDATE pm_docclasses SET deviceid = " + device.getId() + " WHERE id = " + classId);
            // Two indexes are added: title (string, order 1) and amount (integer, order 2). The
            // getIndex calls read them back, so their ids can key the values and the search.
            IndexTable title = DBManagement.getIndex(String.valueOf(db.addIndex(index("title", "string", 1L, classId))));
            IndexTable amount = DBManagement.getIndex(String.valueOf(db.addIndex(index("amount", "integer", 2L, classId))));
            DocClassTable docClass = DBManagement.getDocClass(String.valueOf(classId));
            // Two titles contain "alpha" and one does not. Their amounts (30, 10, 20) differ, so
            // the order of results can be told apart.
            String[][] rows = { { "alpha report", "30" }, { "alpha memo", "10" }, { "beta", "20" } };
            for (String[] row : rows) {
                DocumentDefinition definition = new DocumentDefinition();
                definition.setDocumentClassId(classId);
                definition.setFileName(row[0] + ".pdf");
                definition.setUserName("tester");
                // Each file record comes from the application's file saver for the class. Its id
                // is kept for cleanup, and its index values are saved under that id.
                WfFile file = SpringContext.getBean(FileService.class).getFileSaver().addFile(definition);
                files.add(file.getId());
                HashMap<String, Object> values = new HashMap<>();
                // The values map is keyed by each index's id as a string. The extra key fileID
                // carries the file's id.
                values.put(String.valueOf(title.getId()), row[0]);
                values.put(String.valueOf(amount.getId()), row[1]);
                values.put("fileID", String.valueOf(file.getId()));
                assertTrue(DBManagement.SaveIndeciesToDB(values, docClass, file.getId()) > 0);
            }

            HashMap<IndexTable, String> search = new HashMap<>();
            search.put(title, "alpha");
            // An empty value sets no condition on that index: the total of 2 below includes memo
            // and report even though their amounts differ.
            search.put(amount, "");
            CountedResult<DocumentData> page = DBManagement.SearchDocClassCounted(search, String.valueOf(classId),
                    "tester", "", "", 1, 0, 2, 3, 1L, false);
            // The total counts every match, 2, while the page returned holds one row. The memo
            // (amount 10) comes before the report (30), and the same search with the next offset
            // returns the report.
            assertEquals(2L, page.getTotal());
            assertEquals("alpha memo 10", text(page.getData().get(0)));
            DocumentData memo = page.getData().get(0);
            assertEquals("alpha report 30", text(DBManagement.SearchDocClass(search, String.valueOf(classId),
                    "tester", "", "", 1, 1, 2, 3, 1L).get(0)));

            search.put(title, "");
            // A number index matches the exact value: only the row with amount 20 is returned.
            search.put(amount, "20");
            List<DocumentData> beta = DBManagement.SearchDocClass(search, String.valueOf(classId), "tester", "", "", 10, 0, 0, 0, 1L);
            assertEquals(Arrays.asList("beta 20"), Arrays.asList(text(beta.get(0))));
            assertEquals(1, beta.size());

            // The memo starts out not expired (0). After markAsExpiredDocument, searching it again
            // by its amount 10 returns it with the flag set to 1.
            assertEquals(0, memo.getIExpired());
            DBManagement.markAsExpiredDocument(memo);
            search.put(amount, "10");
            assertEquals(1, DBManagement.SearchDocClass(search, String.valueOf(classId), "tester", "", "", 10, 0, 0, 0, 1L)
                    .get(0).getIExpired());
        } finally {
            // File versions are deleted before their files, and the class before the device it
            // points to.
            for (Long file : files) {
                sql("DELETE FROM pm_file_versions WHERE fileid = " + file);
                sql("DELETE FROM pm_files WHERE id = " + file);
            }
            dropClass(classId);
            sql("DELETE FROM pm_devices WHERE id = " + device.getId());
        }
    }

    /**
     * Delegations, comments, notification definitions with their bindings and recipients, saved
     * search views with their shares and report shares are stored and read back through
     * DBManagement; deleting a notification definition takes its bindings and recipients along.
     */
    @Test
    void otherDataIsStoredAndReadBack() throws Exception {
        TestEngine.start();
        DBManagement db = new DBManagement();
        // The tag is "m" plus the first 8 characters of a random UUID. It prefixes every name
        // here, so the finally block can find all the rows again by name or by LIKE prefix.
        String tag = "m" + UUID.randomUUID().toString().substring(0, 8);
        tx.doInHibernateTransaction((Session session) -> {
            for (String name : new String[] { "boss", "deputy" }) {
                User user = new User();
                user.setUserName(tag + name);
                session.save(user);
            }
            return null;
        });
        // Holds the ids of the delegation, the notification definition, the search view and the
        // report share, in that order. 0 means the row was not made, which the finally block
        // checks before deleting the delegation.
        long[] ids = new long[4];
        try {
            UserDelegationsTable delegation = new UserDelegationsTable();
            delegation.setUserId(tag + "boss");
            delegation.setDelegatedUserId(tag + "deputy");
            delegation.setProcessDefId(tag + "_proc");
            delegation.setLStartDate(1000L);
            ids[0] = db.addUsersDelegation(delegation);
            // The delegations are fetched with empty filter strings, and this test's one is picked
            // out by the id addUsersDelegation returned.
            UserDelegationsTable stored = ((List<UserDelegationsTable>) db.GetUsersDelegations("", "", "")).stream()
                    .filter(d -> d.getId() == ids[0]).findFirst().get();
            assertEquals(tag + "deputy " + tag + "_proc 1000", stored.getDelegatedUserId() + " " + stored.getProcessDefId() + " " + stored.getLStartDate());

            CommentsTable comment = new CommentsTable();
            comment.setProcessId(tag + "_p1");
            comment.setUserName(tag + "boss");
            comment.setTime(42L);
            comment.setComment("looks fine");
            db.addComments(comment);
            // A comment is found again by its process id and its time value, 42.
            assertEquals("looks fine", db.getCommentForTime(tag + "_p1", 42L).getComment());
            assertEquals(1, db.GetAllCommentsForProcess(tag + "_p1").size());

            NotificationDefTable definition = new NotificationDefTable();
            definition.setName(tag);
            definition.setSubject("late");
            ids[1] = db.addNotificationDef(definition);
            NotificationProcActTable binding = new NotificationProcActTable();
            binding.setNotificationDefId(String.valueOf(ids[1]));
            binding.setProcessDefId(tag + "_proc");
            binding.setActivityDefId("approve");
            db.addNotificationProcAct(binding);
            NotificationRecipientTable recipient = new NotificationRecipientTable();
            recipient.setNotificationDefId(String.valueOf(ids[1]));
            recipient.setRecipientType("user");
            recipient.setRecipientVal(tag + "boss");
            db.addNotificationRecipient(recipient);
            // The definition is found through its binding to the process and activity "approve".
            // Its recipient is read back by the definition id as a string.
            assertEquals(Arrays.asList(tag), db.getNotificationDefByProcessDefIdAndActivityDefId(tag + "_proc", "approve")
                    .stream().map(NotificationDefTable::getName).collect(Collectors.toList()));
            assertEquals(tag + "boss", db.getNotificationRecipientByNotificationDefId(String.valueOf(ids[1])).get(0).getRecipientVal());
            // Deleting the definition also removes its bindings and recipients, which the two
            // empty lists confirm.
            db.deleteNotificationDef(String.valueOf(ids[1]));
            assertEquals(0, db.getNotificationProcActByNotificationDefId(String.valueOf(ids[1])).size());
            assertEquals(0, db.getNotificationRecipientByNotificationDefId(String.valueOf(ids[1])).size());

            ids[2] = db.addUserSearchView(new UserSearchViewTable(tag + "view", "mine", ViewAccessLevel.PRIVATE, "process",
                    tag + "boss", "a=1"));
            assertEquals(ids[2], (long) db.getUserSearchViewByName(tag + "view").getId());
            UserSearchViewProtectionTable share = new UserSearchViewProtectionTable();
            share.setViewId(ids[2]);
            share.setShareUserId(tag + "deputy");
            share.setIsGroup("false");
            db.addUserSearchViewProtection(share);
            // The share is checked with the group flag as the string "false", the same form it was
            // stored with.
            assertTrue(db.isSearchViewShareExists(String.valueOf(ids[2]), tag + "deputy", "false"));
            assertEquals(1, db.getUserSearchViewProtection(String.valueOf(ids[2])).size());

            ids[3] = db.addReportProtection(new ReportsProtectionTable(tag + "r", tag + "deputy", "false"));
            ReportsProtectionTable reportShare = (ReportsProtectionTable) db.getUserReportProtection(tag + "r").get(0);
            assertEquals(ids[3], (long) reportShare.getId());
            // After its deletion, no share is left for the report.
            db.deleteReportProtection(String.valueOf(ids[3]));
            assertEquals(0, db.getUserReportProtection(tag + "r").size());
        } finally {
            // The delegation is removed only if it was created. The other rows are deleted by
            // tag-based names whether or not they exist, and the users go last.
            if (ids[0] > 0) {
                db.deleteDelegation(String.valueOf(ids[0]));
            }
            db.deleteAllCommentsForProcess(tag + "_p1");
            sql("DELETE FROM pm_user_search_view_protection WHERE shareuserid = '" + tag + "deputy'");
            sql("DELETE FROM pm_user_search_view WHERE viewname = '" + tag + "view'");
            sql("DELETE FROM pm_reports_protection WHERE reportid = '" + tag + "r'");
            sql("DELETE FROM pm_notification_def WHERE name = '" + tag + "'");
            sql("DELETE FROM usertable WHERE userid LIKE '" + tag + "%'");
        }
    }

    /**
     * Joins the values of a document's first two indexes with a space; with "alpha memo" and "10"
     * the result is "alpha memo 10".
     */
    private static String text(DocumentData document) {
        return document.getAlIndecies().get(0).getValue() + " " + document.getAlIndecies().get(1).getValue();
    }

    /**
     * Runs one statement in its own JDBC callback. The callback returns null only because it must
     * return a value.
     */
    private void sql(String statement) {
        tx.doInJdbcConnection(connection -> {
            try (Statement st = connection.createStatement()) {
                st.execute(statement);
            }
            return null;
        });
    }

    /**
     * Builds an unsaved index for the given class; addIndex stores it.
     */
    static IndexTable index(String name, String type, long order, long classId) {
        IndexTable index = new IndexTable();
        index.setIndexName(name);
        index.setIndexType(type);
        index.setIndexOrderId(order);
        index.setDocclassId(classId);
        return index;
    }

    /**
     * Returns null when the id is not listed. indexOf(null) would then give -1 and spoil the order
     * check.
     */
    private static DocClassTable find(List<DocClassTable> all, long id) {
        return all.stream().filter(c -> c.getId() == id).findFirst().orElse(null);
    }

    /**
     * Keeps the names in the order the list gives them.
     */
    private static List<String> names(List<IndexTable> indexes) {
        List<String> names = new ArrayList<>();
        indexes.forEach(i -> names.add(i.getIndexName()));
        return names;
    }

    /**
     * Lists the columns of the class's table in their defined order. Class 42 gives the table
     * pm_idx00042.
     */
    private List<String> columns(long classId) {
        return tx.doInJdbcConnection(connection -> {
            List<String> names = new ArrayList<>();
            try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(
                    "SELECT column_name FROM information_schema.columns WHERE table_name = 'pm_idx000" + classId
                            + "' ORDER BY ordinal_position")) {
                while (rs.next()) {
                    names.add(rs.getString(1));
                }
            }
            return names;
        });
    }

    /**
     * Drops the table only if it exists, then deletes the class's index rows and finally the class
     * row. This makes it usable for a class whose table was never made.
     */
    void dropClass(long classId) {
        tx.doInJdbcConnection(connection -> {
            try (Statement st = connection.createStatement()) {
                st.execute("DROP TABLE IF EXISTS pm_idx000" + classId);
                st.executeUpdate("DELETE FROM pm_indextable WHERE docclassid = " + classId);
                st.executeUpdate("DELETE FROM pm_docclasses WHERE id = " + classId);
            }
            return null;
        });
    }
}
