package com.valdador.pwfl.util;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Criteria and queries on the Hibernate session of the current Spring transaction. The queries
 * it creates must be run inside that transaction.
 */
@Component
public class QueryExecutor {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Runs the criteria in the current transaction, or a new one.
     */
    @Transactional
    @SuppressWarnings("rawtypes")
    public List findByCriteria(DetachedCriteria criteria) {
        // The detached criteria is bound to the current session here. The @Transactional proxy
        // applies only when this is called on the bean from outside, not from within this class.
        return criteria.getExecutableCriteria(session()).list();
    }

    /**
     * The returned query is bound to the current session, so it must be listed before that
     * session's transaction ends.
     */
    public Query createQuery(String hql) {
        return session().createQuery(hql);
    }

    public SQLQuery createSQLQuery(String sql) {
        return session().createSQLQuery(sql);
    }

    private Session session() {
        return sessionFactory.getCurrentSession();
    }
}
