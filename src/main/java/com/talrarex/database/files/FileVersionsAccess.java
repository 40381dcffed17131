package com.talrarex.database.files;

import com.valdador.pwfl.transaction.support.TransactionWrapper;

/**
 * Reads the versions of archive files, in a Hibernate transaction of its own (or the current one).
 */
public class FileVersionsAccess {

    /** The version entry of the file, or null when the file has none. */
    public FileVersions getFileVersionByFileId(Long fileId) {
        // uniqueResult throws when more than one entry has this file id, so at most one version
        // entry per file is expected.
        return TransactionWrapper.get().doInHibernateTransaction(
                (TransactionWrapper.HibernateCallable<FileVersions>) session -> (FileVersions) session
                .createQuery("from FileVersions v where v.fileid = :fileid")
                .setLong("fileid", fileId)
                .uniqueResult());
    }
}
