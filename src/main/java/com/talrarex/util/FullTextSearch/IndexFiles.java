package com.talrarex.util.FullTextSearch;

import com.talrarex.database.DocClassTable;
import com.valdador.pwfl.persistence.docclasses.DocClassDAO;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The full-text index of a document class, kept as plain files in the class's index directory:
 * one entry per indexed file, named by the file's id, and entries being written carry the suffix
 * ".tmp" until complete. A file named "write.lock" marks the index as being changed; a lock left
 * by a stopped server is removed at start-up.
 */
public class IndexFiles {

    private static final Logger log = Logger.getLogger(IndexFiles.class);

    static final String LOCK_FILE = "write.lock";
    static final String PARTIAL_SUFFIX = ".tmp";

    private IndexFiles() {
    }

    /**
     * Removes the file's entry from the index. Returns false when the index is locked or the entry
     * cannot be removed.
     */
    public static boolean deleteFile(String indexPath, String fileId) {
        if (StringUtils.isBlank(indexPath)) {
            return false;
        }
        File indexDir = new File(indexPath);
        if (!lock(indexDir)) {
            return false;
        }
        try {
            File entry = new File(indexDir, fileId);
            // An entry that is already missing counts as removed.
            return !entry.exists() || entry.delete();
        } finally {
            // Released in finally, so the lock goes away even when deleting throws.
            unlock(indexDir);
        }
    }

    /**
     * Drops the partial entries that interrupted writes left in the index. Returns false when the
     * index is locked.
     */
    public static boolean optimize(String indexPath) {
        if (StringUtils.isBlank(indexPath)) {
            return false;
        }
        File indexDir = new File(indexPath);
        if (!lock(indexDir)) {
            return false;
        }
        try {
            File[] partial = indexDir.listFiles((dir, name) -> name.endsWith(PARTIAL_SUFFIX));
            // listFiles returns null when the directory cannot be read.
            if (partial != null) {
                for (File entry : partial) {
                    if (!entry.delete()) {
                        log.warn("Cannot delete " + entry);
                    }
                }
            }
            // Still true when some partial entries could not be deleted; those are only logged.
            return true;
        } finally {
            unlock(indexDir);
        }
    }

    /**
     * Removes the locks of the indexes of all document classes.
     */
    public static void deleteAllLockFile() {
        // Each lock is removed whether or not a write holds it.
        for (DocClassTable docClass : DocClassDAO.getAllDocClasses()) {
            if (StringUtils.isNotBlank(docClass.getDocClassIndexPath())) {
                File lockFile = new File(docClass.getDocClassIndexPath(), LOCK_FILE);
                if (lockFile.exists() && !lockFile.delete()) {
                    log.warn("Cannot delete " + lockFile);
                }
            }
        }
    }

    private static boolean lock(File indexDir) {
        // A missing or non-directory path fails without creating a lock.
        if (!indexDir.isDirectory()) {
            log.warn("No index directory " + indexDir);
            return false;
        }
        try {
            // createFile fails when the file already exists, so only one caller can hold the lock.
            // An existing lock file means another change is in progress.
            Files.createFile(new File(indexDir, LOCK_FILE).toPath());
            return true;
        } catch (FileAlreadyExistsException e) {
            log.warn("The index " + indexDir + " is locked");
            return false;
        } catch (IOException e) {
            log.error("Cannot lock the index " + indexDir, e);
            return false;
        }
    }

    private static void unlock(File indexDir) {
        if (!new File(indexDir, LOCK_FILE).delete()) {
            log.warn("Cannot unlock the index " + indexDir);
        }
    }
}
