package com.valdador.pwfl.administration.configuration;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads the system parameters stored in the database.
 */
@Repository
@Transactional(readOnly = true)
public class SystemParameterFinder {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * The categories of the given type, each with its parameters loaded.
     */
    @SuppressWarnings("unchecked")
    public List<Category> getAllCategories(String type) {
        // The fetch join gives one row per parameter, so distinct keeps each category once; the
        // left join keeps categories with no parameters.
        return sessionFactory.getCurrentSession()
                .createQuery("select distinct c from Category c left join fetch c.systemParameters where c.type = :type order by c.id")
                .setString("type", type)
                .list();
    }

    /**
     * The parameter stored under the key, or null.
     */
    public SystemParameter getSystemParameter(String key) {
        // Hibernate throws NonUniqueResultException when two parameters share the key.
        return (SystemParameter) sessionFactory.getCurrentSession()
                .createQuery("from SystemParameter p where p.key = :key")
                .setString("key", key)
                .uniqueResult();
    }
}
