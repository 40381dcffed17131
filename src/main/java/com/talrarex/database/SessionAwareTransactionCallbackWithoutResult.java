package com.talrarex.database;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

import com.valdador.pwfl.util.SpringContext;

/**
 * Transaction callback without a result that works on the Hibernate session of the running
 * transaction.
 */
public abstract class SessionAwareTransactionCallbackWithoutResult implements TransactionCallback<Object> {

    @Override
    public Object doInTransaction(TransactionStatus status) {
        doWithSession(SpringContext.getBean(SessionFactory.class).getCurrentSession());
        return null;
    }

    public abstract void doWithSession(Session session);
}
