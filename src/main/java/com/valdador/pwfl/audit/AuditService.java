package com.valdador.pwfl.audit;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores audit entries. Each entry is saved in a transaction of its own, so it stays even when
 * the work it reports on is rolled back.
 */
@Service
public class AuditService {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * @return the id of the stored entry
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Long save(Audit audit) {
        // REQUIRES_NEW suspends the caller's transaction, so this save commits alone. Session.save
        // returns the generated id.
        return (Long) sessionFactory.getCurrentSession().save(audit);
    }
}
