/*
 * Tests the archive with files written under a temporary directory, using a device that points at
 * that directory, document classes with their own index tables, and files added through the file
 * saver. The first test checks where an added file lands and how it reads back as a document. It
 * also checks that the newest version is found only once the user has the class read right. The
 * second test sets expiration dates straight in the class tables and runs the expiration check. It
 * then checks that only the class with a delete action loses its expired document, on disk and in
 * its index directory, while other expired documents are only flagged. The ids of every class and
 * file made are kept in fields, so removeClasses can delete them after each test.
 */
package com.valdador.pwfl.archive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.database.ActionTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.authorization.RightsManager;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.database.files.FileVersionsManager;
import com.talrarex.database.files.Files;
import com.talrarex.database.files.FilesManager;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.DocumentExpirationUtils;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.test.TestEngine;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.hibernate.Session;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveDocumentsTest {

    private final TransactionWrapper tx = TransactionWrapper.get();
    /**
     * Every class made, so removeClasses can drop its table and row.
     */
    private final List<Long> classIds = new ArrayList<>();
    /**
     * Every file added, whose version and file rows removeClasses deletes.
     */
    private final List<Long> fileIds = new ArrayList<>();
    /**
     * One device per test, created by the first newClass call and reused by later ones.
     */
    private Long deviceId;

    @TempDir
    Path storage;

    @Test
    void storesAddedFileOnItsClassDeviceAndFindsItAsNewestVersion() throws Exception {
        TestEngine.start();
        String user = "archivist-" + UUID.randomUUID();
        long classId = newClass(null);
        WfFile added = addFile(classId, "Invoice 7.pdf");
        byte[] content = "%PDF-1.4 invoice".getBytes(StandardCharsets.UTF_8);
        // The saver returns the path to write to; the test writes the content there and reads it
        // back below.
        FileUtils.writeByteArrayToFile(new File(added.getFullPath()), content);

        Files file = new FilesManager().GetFile(added.getId());
        // The file sits in a folder named after the class id under the device path, and the stored
        // path ends with a separator, so path plus name gives the full file name.
        assertEquals(storage.resolve(classId + File.separator).toString() + File.separator, file.getPath());
        // The stored name keeps the ".pdf" extension of the given file name.
        assertTrue(file.getName().endsWith(".pdf"));
        assertArrayEquals(content, FileUtils.readFileToByteArray(new File(file.getPath() + file.getName())));

        WfDocument document = SpringContext.getBean(DocumentService.class).getDocument(added.getId());
        assertEquals(classId, document.getDocumentClass().getId().longValue());
        assertEquals("Invoice 7.pdf", document.getFile().getFileName());

        FileVersionsManager versions = new FileVersionsManager();
        // Without any right on the class, the user gets no version back.
        assertNull(versions.findNewestVersion(added.getId(), user, String.valueOf(classId)));
        // The read right is the class's node in the right tree with ".read" appended; the finally
        // block removes it again.
        String read = RightTreeBuilder.builder().system().archive().docClasses().custom(classId).build() + ".read";
        tx.doInHibernateTransaction((Session session) -> RightsManager.addRight(session, user, false, read));
        try {
            ExtendedDocumentData newest = versions.findNewestVersion(added.getId(), user, String.valueOf(classId));
            assertEquals(document.getId().longValue(), newest.getLDocumentId());
            assertEquals(classId, newest.getLDocClassId());
            assertEquals(added.getId(), newest.getFile().getId());
        } finally {
            tx.doInHibernateTransaction((Session session) -> RightsManager.deleteRight(session, user, false, read));
        }
    }

    @Test
    void expirationCheckRunsEachExpiredDocumentsClassActionsOnce() throws Exception {
        TestEngine.start();
        // The deleting class has an index directory, where an entry named after a file id can
        // exist.
        Path index = java.nio.file.Files.createDirectories(storage.resolve("index"));
        long deleting = newClass(index.toString());
        long keeping = newClass(null);
        ActionTable delete = new ActionTable();
        delete.setDocclassId(deleting);
        delete.setActionsource(ActionTable.getSourceName(DocumentEventTypes.DOCUMENT_EXPIRED));
        // Only the deleting class gets an action for the expired event; the keeping class gets
        // none.
        delete.setActionType(DocumentClassActionService.DELETE_DOCUMENT);
        tx.doInHibernateTransaction((Session session) -> session.save(delete));

        WfFile expired = addFile(deleting, "old.txt");
        WfFile current = addFile(deleting, "new.txt");
        WfFile expiredKept = addFile(keeping, "kept.txt");
        java.nio.file.Files.createFile(index.resolve(String.valueOf(expired.getId())));
        // The interval is subtracted from now, so "1 day" puts the date at yesterday and "1 hour"
        // an hour ago, and both are expired, while "-1 day" puts it at tomorrow.
        setExpiration(deleting, expired.getId(), "1 day");
        setExpiration(deleting, current.getId(), "-1 day");
        setExpiration(keeping, expiredKept.getId(), "1 hour");

        new DocumentExpirationUtils().test();

        // The delete action removed the document row, the file record, the file on disk and its
        // index entry.
        assertNull(expiredFlag(deleting, expired.getId()));
        assertNull(new FilesManager().GetFile(expired.getId()));
        assertFalse(new File(expired.getFullPath()).exists());
        assertFalse(java.nio.file.Files.exists(index.resolve(String.valueOf(expired.getId()))));
        // The document not yet due keeps flag 0 and its file.
        assertEquals(Integer.valueOf(0), expiredFlag(deleting, current.getId()));
        assertTrue(new File(current.getFullPath()).exists());
        // With no action on its class, the expired document is only flagged 1, and once flagged it
        // is no longer among the expired documents the finder reports.
        assertEquals(Integer.valueOf(1), expiredFlag(keeping, expiredKept.getId()));
        assertFalse(expiredFileIds().contains(expiredKept.getId()));
    }

    /** The files of the expired documents the finder reports now. */
    private static List<Long> expiredFileIds() {
        List<Long> ids = new ArrayList<>();
        for (WfDocument document : FinderFactory.getDocumentFinder().findExpiredDocuments()) {
            ids.add(document.getFile().getId());
        }
        return ids;
    }

    /**
     * Creates the device on first use and saves a class on it. It then runs the database-specific
     * queries that create the class's own table, which the helpers below address as pm_idx000
     * followed by the id.
     */
    private long newClass(String indexPath) {
        if (deviceId == null) {
            Device device = new Device();
            device.setName("test storage");
            device.setDevicePath(storage.toString() + File.separator);
            deviceId = tx.doInHibernateTransaction((Session session) -> (Long) session.save(device));
        }
        DocumentClass documentClass = new DocumentClass();
        documentClass.setName("class-" + UUID.randomUUID());
        documentClass.setIndexPath(indexPath);
        long id = tx.doInHibernateTransaction((Session session) -> {
            // The device is loaded in the same session that saves the class, so the class refers
            // to a managed entity.
            documentClass.setDevice((Device) session.get(Device.class, deviceId));
            return (Long) session.save(documentClass);
        });
        classIds.add(id);
        tx.doInJdbcConnection(connection -> {
            try (Statement statement = connection.createStatement()) {
                for (String query : NativeDatabase.getImplementation().getCreateDocumentsClassTableQueries(String.valueOf(id))) {
                    statement.execute(query);
                }
            }
            return null;
        });
        return id;
    }

    private WfFile addFile(long classId, String fileName) {
        DocumentDefinition definition = new DocumentDefinition();
        definition.setDocumentClassId(classId);
        definition.setFileName(fileName);
        definition.setUserName("tester");
        WfFile file = SpringContext.getBean(FileService.class).getFileSaver().addFile(definition);
        fileIds.add(file.getId());
        return file;
    }

    /** Sets the document's expiration date to now less the interval. */
    private void setExpiration(long classId, long fileId, String ago) {
        tx.doInJdbcConnection(connection -> {
            // The table name is built from the class id; only the interval and the file id are
            // bound parameters.
            try (PreparedStatement statement = connection.prepareStatement("UPDATE pm_idx000" + classId
                    + " SET expiretion_date = CURRENT_TIMESTAMP - CAST(? AS interval) WHERE fileid = ?")) {
                statement.setString(1, ago);
                statement.setLong(2, fileId);
                return statement.executeUpdate();
            }
        });
    }

    /** The document's expired flag, or null when the class holds no document of the file. */
    private Integer expiredFlag(long classId, long fileId) {
        return tx.doInJdbcConnection(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT expired FROM pm_idx000" + classId + " WHERE fileid = ?")) {
                statement.setLong(1, fileId);
                try (ResultSet rs = statement.executeQuery()) {
                    // Reads the flag of the first matching row; no row gives null.
                    return rs.next() ? rs.getInt(1) : null;
                }
            }
        });
    }

    /**
     * Runs after each test. It deletes versions before files, drops each class table before its
     * class row, and removes the device last, since classes refer to it. The written files live in
     * the temporary directory, which JUnit removes.
     */
    @AfterEach
    void removeClasses() {
        tx.doInJdbcConnection(connection -> {
            try (Statement statement = connection.createStatement()) {
                for (Long fileId : fileIds) {
                    statement.executeUpdate("DELETE FROM pm_file_versions WHERE fileid = " + fileId);
                    statement.executeUpdate("DELETE FROM pm_files WHERE id = " + fileId);
                }
                for (Long classId : classIds) {
                    statement.execute("DROP TABLE IF EXISTS pm_idx000" + classId);
                    statement.executeUpdate("DELETE FROM pm_docclasses WHERE id = " + classId);
                }
                if (deviceId != null) {
                    statement.executeUpdate("DELETE FROM pm_devices WHERE id = " + deviceId);
                }
            }
            return null;
        });
    }
}
