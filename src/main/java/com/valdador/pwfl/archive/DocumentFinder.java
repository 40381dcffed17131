/*
 * Finds archive documents by scanning each class's own table, "pm_idx000" followed by the class
 * id, with one native query per class taken in the list order of DocumentClassService.getAll. Both
 * public lookups go through find, which selects id and fileid ordered by id and loads each row's
 * WfFile through the current Hibernate session. findByFileId stops at the first class with a
 * match, so it returns that class's lowest-id row.
 */
package com.valdador.pwfl.archive;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Finds documents of the archive in the tables of their classes (pm_idx000&lt;class id&gt;).
 */
@Repository
@Transactional(readOnly = true)
public class DocumentFinder {

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private DocumentClassService documentClassService;

    /**
     * The documents, class by class, whose expiration date has passed and that are not marked
     * expired yet.
     */
    public List<WfDocument> findExpiredDocuments() {
        List<WfDocument> documents = new ArrayList<>();
        for (DocumentClass documentClass : documentClassService.getAll()) {
            // The condition is pasted into the SQL as text and binds no parameter, so fileId is
            // passed as null.
            documents.addAll(find(documentClass, "expired = 0 AND expiretion_date <= CURRENT_TIMESTAMP", null));
        }
        return documents;
    }

    /** The document that holds the file, or null. */
    public WfDocument findByFileId(long fileId) {
        for (DocumentClass documentClass : documentClassService.getAll()) {
            // The file id is passed through to find, which binds it to the :fileid placeholder in
            // this condition.
            List<WfDocument> documents = find(documentClass, "fileid = :fileid", fileId);
            if (!documents.isEmpty()) {
                return documents.get(0);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private List<WfDocument> find(DocumentClass documentClass, String condition, Long fileId) {
        Session session = sessionFactory.getCurrentSession();
        org.hibernate.SQLQuery query = session.createSQLQuery(
                "SELECT id, fileid FROM pm_idx000" + documentClass.getId() + " WHERE " + condition + " ORDER BY id");
        // Typing both columns as LONG lets the casts to Long below work whatever numeric type the
        // database returns.
        query.addScalar("id", StandardBasicTypes.LONG).addScalar("fileid", StandardBasicTypes.LONG);
        // Only a condition that has a :fileid placeholder gets a value bound here; the expired
        // condition has none.
        if (fileId != null) {
            query.setLong("fileid", fileId);
        }
        List<WfDocument> documents = new ArrayList<>();
        for (Object[] row : (List<Object[]>) query.list()) {
            // Each row costs one more session lookup to load its file record.
            WfFile file = (WfFile) session.get(WfFile.class, (Long) row[1]);
            documents.add(new WfDocument((Long) row[0], documentClass, file));
        }
        return documents;
    }
}
