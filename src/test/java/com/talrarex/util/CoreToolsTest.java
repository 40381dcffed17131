/*
 * Builds a document class with two indexes on a device in a JUnit temp directory, and adds a file
 * through FileSaver. It then saves index values with CoreTools.SaveIndeciesToDB and reads the
 * document back with GetDocumentByFileId. Both helpers and the cleanup use the one
 * TransactionWrapper. The cleanup in finally deletes children before parents: file versions, file,
 * index table, index rows, class, then device.
 */
package com.talrarex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.test.TestEngine;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.UUID;

import org.hibernate.Session;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoreToolsTest {

    private final TransactionWrapper tx = TransactionWrapper.get();

    @TempDir
    Path storage;

    /**
     * Indexes saved for a file added through FileSaver land on the document row FileSaver made
     * (no second row), keys that are no index of the class are left out, and the document read
     * back by its file shows the values as text.
     */
    @Test
    void savedIndexesUpdateTheAddedFilesDocumentAndReadBackByFile() throws Exception {
        TestEngine.start();
        Device device = new Device();
        device.setName("core tools storage");
        // The device path is the temp directory with a trailing separator.
        device.setDevicePath(storage.toString() + File.separator);
        DocumentClass documentClass = new DocumentClass();
        documentClass.setName("class-" + UUID.randomUUID());
        // The device is saved first in the same session, so the class refers to a persisted
        // device.
        long classId = tx.doInHibernateTransaction((Session session) -> {
            session.save(device);
            documentClass.setDevice(device);
            return (Long) session.save(documentClass);
        });
        // A one-element array lets the cleanup lambda read the id set inside the try; it stays 0
        // if addFile fails before that.
        long[] fileId = new long[1];
        try {
            // Order 1 creates the class table as well; order 2 only adds its column.
            long amount = addIndex(classId, "amount", "integer", 1L, "bigint");
            long issued = addIndex(classId, "issued", "date", 2L, "date");
            DocumentDefinition definition = new DocumentDefinition();
            definition.setDocumentClassId(classId);
            definition.setFileName("invoice.pdf");
            definition.setUserName("tester");
            WfFile file = SpringContext.getBean(FileService.class).getFileSaver().addFile(definition);
            fileId[0] = file.getId();

            HashMap<String, Object> values = new HashMap<>();
            // Keys are index ids as strings, and the values are text that the columns (bigint and
            // date) have to accept.
            values.put(String.valueOf(amount), "42");
            values.put(String.valueOf(issued), "2024-03-05");
            values.put("fileID", String.valueOf(file.getId()));
            DocClassTable docClass = new DocClassTable();
            docClass.setId(classId);
            // Only the id of the DocClassTable is set, and the first argument is null.
            long documentId = CoreTools.SaveIndeciesToDB(null, values, docClass, file.getId());

            // One row means SaveIndeciesToDB updated the row that addFile made.
            assertEquals(1L, (long) count("SELECT count(*) FROM pm_idx000" + classId));
            DocumentData document = CoreTools.GetDocumentByFileId(String.valueOf(classId), String.valueOf(file.getId()));
            assertEquals(documentId, document.getLDocumentId());
            assertEquals(file.getId().longValue(), document.getLFileId());
            // The indexes come back in creation order, amount then issued, with the bigint and the
            // date turned into text.
            assertEquals("amount=42 issued=2024-03-05", document.getAlIndecies().get(0).getName() + "="
                    + document.getAlIndecies().get(0).getValue() + " " + document.getAlIndecies().get(1).getName()
                    + "=" + document.getAlIndecies().get(1).getValue());
        } finally {
            tx.doInJdbcConnection(connection -> {
                try (Statement statement = connection.createStatement()) {
                    statement.executeUpdate("DELETE FROM pm_file_versions WHERE fileid = " + fileId[0]);
                    statement.executeUpdate("DELETE FROM pm_files WHERE id = " + fileId[0]);
                    statement.execute("DROP TABLE IF EXISTS pm_idx000" + classId);
                    statement.executeUpdate("DELETE FROM pm_indextable WHERE docclassid = " + classId);
                    statement.executeUpdate("DELETE FROM pm_docclasses WHERE id = " + classId);
                    statement.executeUpdate("DELETE FROM pm_devices WHERE id = " + device.getId());
                }
                return null;
            });
        }
    }

    /** Adds the index to the class and its column to the class's table (made with the first index). */
    private long addIndex(long classId, String name, String type, long order, String columnType) {
        IndexTable index = new IndexTable();
        index.setIndexName(name);
        index.setIndexType(type);
        index.setIndexOrderId(order);
        index.setDocclassId(classId);
        // save returns the generated id, which names the column, for example id 15 gives idx00015.
        long id = tx.doInHibernateTransaction((Session session) -> (Long) session.save(index));
        tx.doInJdbcConnection(connection -> {
            try (Statement statement = connection.createStatement()) {
                // Only the first index creates the table, using the database-specific queries;
                // later indexes assume it exists.
                if (order == 1L) {
                    for (String query : NativeDatabase.getImplementation().getCreateDocumentsClassTableQueries(String.valueOf(classId))) {
                        statement.execute(query);
                    }
                }
                statement.execute("ALTER TABLE pm_idx000" + classId + " ADD COLUMN idx000" + id + " " + columnType);
            }
            return null;
        });
        return id;
    }

    private Long count(String query) {
        return tx.doInJdbcConnection(connection -> {
            // Reads the first column of the first row, so the query must return at least one row.
            try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(query)) {
                rs.next();
                return rs.getLong(1);
            }
        });
    }
}
