/*
 * Implements the generic DAO operations on the session factory's current session, so every call
 * works in whatever session the surrounding transaction has bound. The entity class is read once
 * in the constructor and is used only by get. The criteria methods turn a detached criteria into
 * an executable one on that session.
 */
package com.valdador.pwfl.support;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * {@link EditableDao} on the current Hibernate session of the Spring transaction; the entity class
 * is taken from the subclass's type arguments.
 */
public abstract class HibernateEditableDao<T, K extends Serializable> implements EditableDao<T, K> {

    @Autowired
    private SessionFactory sessionFactory;

    private final Class<T> entityClass;

    @SuppressWarnings("unchecked")
    protected HibernateEditableDao() {
        // Reads the first type argument of the direct superclass, so a subclass must extend this
        // class directly with a concrete entity type. For an indirect subclass the generic
        // superclass is a plain Class and the cast fails.
        this.entityClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    protected Session getSession() {
        return sessionFactory.getCurrentSession();
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get(K id) {
        return (T) getSession().get(entityClass, id);
    }

    @Override
    @SuppressWarnings("unchecked")
    public K save(T entity) {
        return (K) getSession().save(entity);
    }

    @Override
    public void update(T entity) {
        getSession().update(entity);
    }

    @Override
    public void delete(T entity) {
        getSession().delete(entity);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<T> findByCriteria(DetachedCriteria criteria) {
        return criteria.getExecutableCriteria(getSession()).list();
    }

    @Override
    @SuppressWarnings("unchecked")
    public T findOne(DetachedCriteria criteria) {
        return (T) criteria.getExecutableCriteria(getSession()).uniqueResult();
    }

    @Override
    public long countByCriteria(DetachedCriteria criteria) {
        Number count = (Number) criteria.setProjection(Projections.rowCount()).getExecutableCriteria(getSession()).uniqueResult();
        // Adding the projection changed the caller's criteria. Clearing it and restoring
        // root-entity results lets the same criteria be passed to findByCriteria afterwards.
        criteria.setProjection(null).setResultTransformer(Criteria.ROOT_ENTITY);
        return count.longValue();
    }
}
