/*
 * Hands a subclass the Hibernate session of the transaction that runs this callback and passes its
 * result back to whatever ran it.
 */
package com.talrarex.database;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

import com.valdador.pwfl.util.SpringContext;

/**
 * Transaction callback that works on the Hibernate session of the running transaction.
 */
public abstract class SessionAwareTransactionCallback<T> implements TransactionCallback<T> {

    @Override
    public T doInTransaction(TransactionStatus status) {
        // getCurrentSession needs a session bound to a running transaction, so the callback only
        // works when run within one.
        return doWithSession(SpringContext.getBean(SessionFactory.class).getCurrentSession());
    }

    public abstract T doWithSession(Session session);
}
