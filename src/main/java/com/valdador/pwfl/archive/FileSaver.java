package com.valdador.pwfl.archive;

import com.talrarex.database.files.FileVersions;
import com.valdador.pwfl.archive.util.DocumentDefinition;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Adds documents with their files to the archive.
 */
@Component
@Transactional
public class FileSaver {

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private DocumentClassService documentClassService;

    /**
     * Adds a document of the definition's class with a new, empty file, stored on the class's
     * device in the class's directory under a name of its own (keeping the extension of the file
     * name). The caller writes the content to the returned file's full path. The file is the first
     * of its chain of versions.
     *
     * @throws IllegalArgumentException when there is no such class
     * @throws IllegalStateException when the class has no storage device or the file cannot be made
     */
    public WfFile addFile(DocumentDefinition definition) {
        Session session = sessionFactory.getCurrentSession();
        DocumentClass documentClass = (DocumentClass) session.get(DocumentClass.class, definition.getDocumentClassId());
        if (documentClass == null) {
            throw new IllegalArgumentException("No document class " + definition.getDocumentClassId());
        }
        if (documentClass.getDevice() == null) {
            throw new IllegalStateException("The document class " + documentClass.getId() + " has no storage device");
        }
        // For example, device path "/data/arch/" and class 12 give the directory "/data/arch/12".
        File directory = new File(documentClass.getDevice().getDevicePath(),
                documentClassService.getFullPathForDocClass(documentClass.getId()));
        // A null file name gives an empty extension, and "a.tar.gz" keeps only "gz".
        String extension = FilenameUtils.getExtension(StringUtils.defaultString(definition.getFileName()));
        File stored;
        try {
            // Checks for the directory first, because mkdirs returns false when the directory
            // already exists.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot make the directory " + directory);
            }
            // Creates the file at once under a unique name starting with "doc", e.g. "doc123.pdf",
            // so two documents never share a file.
            stored = File.createTempFile("doc", extension.isEmpty() ? "" : "." + extension, directory);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        try {
            WfFile file = new WfFile();
            file.setFileName(definition.getFileName());
            file.setDescription(definition.getDescription());
            file.setUserName(definition.getUserName());
            file.setFileDate(new Date());
            // Ends with a separator so that the name can follow it directly.
            file.setPath(directory.getPath() + File.separator);
            file.setName(stored.getName());
            session.save(file);

            FileVersions version = new FileVersions();
            // Reads the id that save has just set.
            version.setFileid(file.getId());
            // A new chain of versions, in which the file is both the first and the newest version.
            version.setNewest_fileid(file.getId());
            session.save(version);

            // The document row gets only the file id; its other columns take the table's defaults.
            session.createSQLQuery("INSERT INTO pm_idx000" + documentClass.getId() + " (fileid) VALUES (:fileid)")
                    .setLong("fileid", file.getId())
                    .executeUpdate();
            return file;
        } catch (RuntimeException e) {
            // Removes the empty file when storing fails, so no file is left on disk without a
            // record. The rethrow lets the transaction roll the rows back.
            stored.delete();
            throw e;
        }
    }
}
