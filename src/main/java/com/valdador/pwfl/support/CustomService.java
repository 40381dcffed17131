package com.valdador.pwfl.support;

import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.io.Serializable;

/**
 * Reads entities of one mapped class by id, in the current Hibernate transaction or a new one.
 */
public class CustomService<T, K extends Serializable> {

    private final Class<T> entityClass;

    public CustomService(Class<T> entityClass) {
        this.entityClass = entityClass;
    }

    /**
     * The entity with this id, or null when there is none.
     */
    public T get(K id) {
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
            // cast checks the result against the entity class; a null from get stays null.
            return entityClass.cast(session.get(entityClass, id));
        });
    }
}
