package com.valdador.pwfl.search.sql;

import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Runs the native queries of {@link SQLBuilder}s in the current Hibernate transaction, or a new
 * one.
 */
@Repository
@Transactional
public class SQLFinder {

    @Autowired
    private SessionFactory sessionFactory;

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> find(SQLBuilder builder) {
        // getCurrentSession works only inside the transaction that @Transactional opens, so calls
        // must go through the Spring bean.
        return builder.build(sessionFactory.getCurrentSession()).list();
    }
}
