/*
 * Runs a read-only Hibernate query for roles on the session bound to the current transaction,
 * returning the roles recorded for one process definition, sorted by participant id.
 */
package com.valdador.pwfl.administration.structure;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads roles.
 */
@Repository
@Transactional(readOnly = true)
public class RoleFinder {

    @Autowired
    private SessionFactory sessionFactory;

    /** The roles of the process definition. */
    @SuppressWarnings("unchecked")
    public List<Role> findByProcess(String processDefId) {
        // No matching role gives an empty list rather than null.
        return sessionFactory.getCurrentSession()
                .createQuery("from Role r where r.processDefId = :processDefId order by r.roleId")
                .setString("processDefId", processDefId)
                .list();
    }
}
