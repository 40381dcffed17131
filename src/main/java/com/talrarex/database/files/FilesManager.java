package com.talrarex.database.files;

import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;

/**
 * Reads and changes the records of archive files, each call in a Hibernate transaction of its own
 * (or the current one). The files' contents on disk are left to the callers.
 */
public class FilesManager {

    /** The file of the id, or null. */
    public Files GetFile(Long fileId) {
        // session.get gives null for an unknown id instead of throwing.
        return TransactionWrapper.get().doInHibernateTransaction(
                (TransactionWrapper.HibernateCallable<Files>) session -> (Files) session.get(Files.class, fileId));
    }

    /** Stores the changed record of the file. */
    public void changeFile(Files file) {
        // The whole object is re-attached and written at flush, so it must carry the id of an
        // existing record.
        TransactionWrapper.get().doInHibernateTransaction(
                (TransactionWrapper.HibernateRunnable) session -> session.update(file));
    }

    /** Removes the record of the file and its version entry. */
    public void deleteFile(Files file) {
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
            // The version entry goes first, so no entry is left referring to the file once its
            // record is gone.
            session.createQuery("delete from FileVersions v where v.fileid = :fileid")
                    .setLong("fileid", file.getId())
                    .executeUpdate();
            // The record is loaded again in this session instead of deleting the passed object,
            // which may belong to another session.
            session.delete(session.get(Files.class, file.getId()));
        });
    }

    /**
     * The files among the comma-separated ids that were added in the period; a blank bound leaves
     * that side open. Bounds are dates as {@link Date#parse(String)} reads them.
     */
    @SuppressWarnings({ "unchecked", "deprecation" })
    public ArrayList<Files> GetFileList(String fileIds, String dateFrom, String dateTo) {
        List<Long> ids = new ArrayList<>();
        // Null ids give an empty list. Blank pieces such as the middle of "3, ,5" are skipped. A
        // non-numeric piece throws NumberFormatException.
        for (String id : StringUtils.split(StringUtils.defaultString(fileIds), ',')) {
            if (StringUtils.isNotBlank(id)) {
                ids.add(Long.valueOf(id.trim()));
            }
        }
        // No query is run without ids, since an empty IN list cannot be bound.
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        StringBuilder hql = new StringBuilder("from Files f where f.id in (:ids)");
        if (StringUtils.isNotBlank(dateFrom)) {
            hql.append(" and f.fileDate >= :dateFrom");
        }
        if (StringUtils.isNotBlank(dateTo)) {
            hql.append(" and f.fileDate <= :dateTo");
        }
        List<Files> files = TransactionWrapper.get().doInHibernateTransaction(
                (TransactionWrapper.HibernateCallable<List<Files>>) session -> {
                    // Results come ordered by id, not in the order the ids were given.
                    Query query = session.createQuery(hql.append(" order by f.id").toString());
                    query.setParameterList("ids", ids);
                    if (StringUtils.isNotBlank(dateFrom)) {
                        // Both bounds are inclusive. Date.parse throws IllegalArgumentException on
                        // text it cannot read.
                        query.setTimestamp("dateFrom", new Date(Date.parse(dateFrom)));
                    }
                    if (StringUtils.isNotBlank(dateTo)) {
                        query.setTimestamp("dateTo", new Date(Date.parse(dateTo)));
                    }
                    return query.list();
                });
        // Copied because the declared return type is ArrayList.
        return new ArrayList<>(files);
    }
}
