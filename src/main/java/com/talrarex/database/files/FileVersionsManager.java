/*
 * Finds the document that holds the newest version of an archive file. The user's read right on
 * the document class is checked first, then the file's version entry leads to the newest file id,
 * whose record is loaded. Then, over a JDBC connection, the class's index table row for that file
 * is read and combined with the record into one document. Each step that finds nothing returns
 * null at once.
 */
package com.talrarex.database.files;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * Finds the newest version of an archive document.
 */
public class FileVersionsManager {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final FileVersionsAccess fileVersionsAccess = new FileVersionsAccess();
    private final FilesManager filesManager = new FilesManager();

    /**
     * The document of the document class that holds the newest version of the file, or null when
     * the class holds no such document or the user may not read the class's documents.
     */
    public ExtendedDocumentData findNewestVersion(Long fileId, String userName, String docClassId) {
        // docClassId must be numeric, or Long.parseLong throws NumberFormatException; the same
        // number names both the right and the index table.
        long classId = Long.parseLong(docClassId);
        String readRight = RightTreeBuilder.builder().system().archive().docClasses().custom(classId).build() + ".read";
        if (Authorization.CheckRight(readRight, userName, false) != Authorization.GRANTED) {
            return null;
        }
        FileVersions version = fileVersionsAccess.getFileVersionByFileId(fileId);
        // A file without a version entry counts as its own newest version.
        long newestFileId = version == null ? fileId : version.getNewest_fileid();
        Files file = filesManager.GetFile(newestFileId);
        if (file == null) {
            return null;
        }
        // SimpleDateFormat is not thread-safe, so each call builds its own; the lambda below
        // captures it.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        // The class id is joined into the table name, so class 42 reads pm_idx00042; only the file
        // id is bound as a parameter.
        String sql = "SELECT id, expired, expiretion_date FROM pm_idx000" + classId + " WHERE fileid = ?";
        return TransactionWrapper.get().doInJdbcConnection(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setLong(1, newestFileId);
                try (ResultSet rs = statement.executeQuery()) {
                    // No index row means the class holds no document for the newest file.
                    if (!rs.next()) {
                        return null;
                    }
                    Timestamp expiration = rs.getTimestamp("expiretion_date");
                    // A missing expiration or file date becomes an empty string, not null.
                    ExtendedDocumentData document = new ExtendedDocumentData(rs.getLong("id"), newestFileId,
                            expiration == null ? "" : sdf.format(expiration),
                            file.getFileDate() == null ? "" : sdf.format(file.getFileDate()),
                            rs.getInt("expired"), file);
                    document.setLDocClassId(classId);
                    return document;
                }
            }
        });
    }
}
