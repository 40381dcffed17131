/*
 * Lists every stored substitution through a read-only Hibernate query on the session bound to the
 * current transaction.
 */
package com.valdador.pwfl.administration.substitution;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads substitutions.
 */
@Repository
@Transactional(readOnly = true)
public class SubstitutionFinder {

    @Autowired
    private SessionFactory sessionFactory;

    /** All substitutions, oldest first. */
    @SuppressWarnings("unchecked")
    public List<Substitution> getAll() {
        // With no stored substitution the list is empty rather than null; ordering by id keeps the
        // sequence stable between calls.
        return sessionFactory.getCurrentSession().createQuery("from Substitution s order by s.id").list();
    }
}
