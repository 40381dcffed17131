package com.valdador.pwfl.support;

import java.io.Serializable;
import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

/**
 * Reading and editing one kind of entity, keyed by K.
 */
public interface EditableDao<T, K extends Serializable> {

    T get(K id);

    /**
     * Gives the key the stored entity got.
     */
    K save(T entity);

    void update(T entity);

    void delete(T entity);

    List<T> findByCriteria(DetachedCriteria criteria);

    T findOne(DetachedCriteria criteria);

    long countByCriteria(DetachedCriteria criteria);
}
