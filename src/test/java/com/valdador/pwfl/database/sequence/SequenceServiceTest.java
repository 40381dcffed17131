/*
 * Checks the native sequence queries that DBManagement uses, running each query through Hibernate
 * transactions. One test creates a sequence, counts through it, resets it and drops it. The other
 * test creates a document class table whose id column draws from its own sequence. It inserts a
 * row into that table, drops the table and then deletes the sequence. The helpers query whether a
 * sequence exists and what its current value is.
 */
package com.valdador.pwfl.database.sequence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.test.TestContext;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ServiceFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.hibernate.type.StandardBasicTypes;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SequenceServiceTest {

    /**
     * The test context is started once for the whole class, because both tests need the database
     * and the services.
     */
    @BeforeAll
    static void start() throws Exception {
        TestContext.start();
    }

    /** The steps of DBManagement.getCurrentSequenceValue / resetSequenceValue on a new sequence. */
    @Test
    void sequenceCountsFromItsStartIsResetAndDropped() {
        // The nanoTime suffix keeps the name unique per run.
        String name = "test_seq_" + System.nanoTime();
        SequenceService service = ServiceFactory.getSequenceService();
        // The sequence starts at 5 and steps by 3, as the next values 5 and then 8 show.
        service.createSequence(name, 5, 3);
        try {
            assertNotNull(exists(name));
            // Before the first next value, the current value query yields null.
            assertNull(current(name));
            assertEquals(5L, SequenceUtils.getNextSequenceValue(name));
            assertEquals(8L, SequenceUtils.getNextSequenceValue(name));
            assertEquals(8L, current(name));

            SimpleQuery reset = new SimpleQuery(NativeDatabase.getImplementation().getResetSequenceValueQuery(name));
            // Depending on the database, the reset query is either an update or a select, and each
            // form must be run its own way.
            if (NativeDatabase.getImplementation().isResetSequenceValueQueryAnUpdate()) {
                reset.executeUpdate();
            } else {
                reset.list(-1, -1);
            }
            // After the reset the sequence behaves as new: there is no current value, and the next
            // value is the start value, 5.
            assertNull(current(name));
            assertEquals(5L, SequenceUtils.getNextSequenceValue(name));
        } finally {
            service.deleteSequence(name);
        }
        // Deleting the sequence makes the exists query return null.
        assertNull(exists(name));
    }

    /** DBManagement drops a document class table, then deletes its id sequence. */
    @Test
    void documentClassTableNumbersRowsAndItsSequenceMayBeDeletedAfterTheTable() throws Exception {
        // substring(9) removes the nine characters of "pm_idx000", so the creation queries get
        // only the numeric suffix and build the table name themselves.
        String table = "pm_idx000" + System.nanoTime();
        String sequence = table + "_id_seq";
        Connection connection = DBUtils.connectToDB();
        try (Statement statement = connection.createStatement()) {
            for (String query : NativeDatabase.getImplementation().getCreateDocumentsClassTableQueries(table.substring(9))) {
                statement.executeUpdate(query);
            }
            try {
                // Only fileid is given, so the id comes from the table's sequence and expired
                // takes its default.
                statement.executeUpdate("insert into " + table + " (fileid) values (7)");
                try (ResultSet rs = statement.executeQuery("select id, expired from " + table)) {
                    rs.next();
                    assertEquals(1L, rs.getLong("id"));
                    assertEquals(0, rs.getInt("expired"));
                }
                // The insert used 1, so the sequence's next value is 2.
                assertEquals(2L, SequenceUtils.getNextSequenceValue(sequence));
            } finally {
                // The table is dropped in a finally block, and the sequence is deleted separately
                // after the connection is closed.
                statement.executeUpdate("DROP TABLE " + table);
            }
        } finally {
            DBUtils.closeConnection(connection);
        }
        ServiceFactory.getSequenceService().deleteSequence(sequence);
        assertNull(exists(sequence));
    }

    /**
     * Returns the single row of the existence query, which is null when no such sequence exists.
     */
    private static Object exists(String name) {
        SimpleQuery query = new SimpleQuery(NativeDatabase.getImplementation().getSequenceExistsQuery(name));
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
            return query.uniqueResult(session);
        });
    }

    private static Long current(String name) {
        // currval is mapped as a Long, so the helper can return it without converting it.
        Object[][] scalars = { { "currval", StandardBasicTypes.LONG } };
        SimpleQuery query = new SimpleQuery(NativeDatabase.getImplementation().getCurrentSequenceValueQuery(name), scalars);
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
            return (Long) query.uniqueResult(session);
        });
    }
}
