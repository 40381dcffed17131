package com.valdador.pwfl.persistence.docclasses;

import com.talrarex.database.DocClassTable;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the document classes of the archive, each call in a Hibernate transaction of its own (or
 * the current one).
 */
public final class DocClassDAO {

    private DocClassDAO() {
    }

    /** All document classes in their list order. */
    @SuppressWarnings("unchecked")
    public static ArrayList<DocClassTable> getAllDocClasses() {
        List<DocClassTable> docClasses = TransactionWrapper.get().doInHibernateTransaction(
                (TransactionWrapper.HibernateCallable<List<DocClassTable>>) session -> session
                .createQuery("from DocClassTable d order by d.docClassOrderId, d.id")
                .list());
        return new ArrayList<>(docClasses);
    }

    /** The document class of the id (as text), or null. */
    public static DocClassTable getDocClass(String id) {
        return TransactionWrapper.get().doInHibernateTransaction(
                (TransactionWrapper.HibernateCallable<DocClassTable>) session -> (DocClassTable) session
                .get(DocClassTable.class, Long.valueOf(id)));
    }
}
