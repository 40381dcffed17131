package com.talrarex.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.TestEngine;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class DBManagementTest {

    private final TransactionWrapper tx = TransactionWrapper.get();

    /**
     * A class added through DBManagement gets its index table; indexes add, rename and drop their
     * columns; moving up swaps order ids with the one above; the class is then removed.
     */
    @Test
    void documentClassesAndTheirIndexes() throws Exception {
        TestEngine.start();
        DBManagement db = new DBManagement();
        String name = "dc-" + UUID.randomUUID();
        Long max = db.getMaxOrderDocClass();
        long base = max == null ? 0 : max;
        long first = db.addDocClass(new DocClassTable(name + "a", "first", null, base + 1, null, null, null));
        long second = db.addDocClass(new DocClassTable(name + "b", "second", null, base + 2, null, null, null));
        try {
            assertEquals(Arrays.asList("id", "fileid"), columns(first).subList(0, 2));
            long a = db.addIndex(index("amount", "integer", 1L, first));
            long b = db.addIndex(index("title", "string", 2L, first));
            assertEquals(Arrays.asList("idx000" + a, "idx000" + b), columns(first).subList(columns(first).size() - 2, columns(first).size()));

            IndexTable renamed = DBManagement.getIndex(String.valueOf(b));
            renamed.setIndexName("subject");
            assertEquals(b, db.changeIndex(renamed));
            assertEquals(b, (long) db.getIndexByNameInDocClass(String.valueOf(first), "subject").getId());

            assertTrue(db.moveDocClassIndexUp(first, b));
            assertEquals(Arrays.asList("subject", "amount"), names(DBManagement.GetAllIndecies(String.valueOf(first))));
            db.deleteIndex(String.valueOf(a));
            assertEquals(Arrays.asList("subject"), names(DBManagement.GetAllIndecies(String.valueOf(first))));
            assertTrue(!columns(first).contains("idx000" + a));

            assertTrue(db.moveDocClassUp(second));
            assertEquals(base + 1, (long) db.getDocClassByName(name + "b").getDocClassOrderId());
            assertEquals(base + 2, (long) DBManagement.getDocClass(String.valueOf(first)).getDocClassOrderId());
            ArrayList<DocClassTable> all = db.GetAllDocClasses();
            assertTrue(all.indexOf(find(all, second)) < all.indexOf(find(all, first)));

            db.deleteIndeciesForDocClass(String.valueOf(first));
            assertEquals(0, DBManagement.GetAllIndecies(String.valueOf(first)).size());
        } finally {
            dropClass(first);
            dropClass(second);
        }
    }

    static IndexTable index(String name, String type, long order, long classId) {
        IndexTable index = new IndexTable();
        index.setIndexName(name);
        index.setIndexType(type);
        index.setIndexOrderId(order);
        index.setDocclassId(classId);
        return index;
    }

    private static DocClassTable find(List<DocClassTable> all, long id) {
        return all.stream().filter(c -> c.getId() == id).findFirst().orElse(null);
    }

    private static List<String> names(List<IndexTable> indexes) {
        List<String> names = new ArrayList<>();
        indexes.forEach(i -> names.add(i.getIndexName()));
        return names;
    }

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
