package com.valdador.pwfl.database.sequence;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

/**
 * Reading values of database sequences.
 */
public class SequenceUtils {

    /**
     * Takes the next value of the sequence, in a transaction of its own (or the current one).
     */
    public static long getNextSequenceValue(String sequenceName) {
        String query = HibernateUtil.getDialect().getSequenceNextValString(sequenceName);
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
            // The value's Java type varies between drivers, hence Number. Each call uses a value
            // up even if the transaction later rolls back.
            return ((Number) session.createSQLQuery(query).uniqueResult()).longValue();
        });
    }
}
