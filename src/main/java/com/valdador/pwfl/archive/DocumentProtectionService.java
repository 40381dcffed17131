package com.valdador.pwfl.archive;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores and reads the protections that limit the documents of a class users may see.
 */
@Service
@Transactional
public class DocumentProtectionService {

    @Autowired
    private SessionFactory sessionFactory;

    /** Stores the new protection; its id is set on it. */
    public void createDocumentProtection(DocumentProtection protection) {
        sessionFactory.getCurrentSession().save(protection);
    }

    public void updateDocumentProtection(DocumentProtection protection) {
        // update attaches the given object. Hibernate refuses it when the session already holds
        // another object with the same id.
        sessionFactory.getCurrentSession().update(protection);
    }

    public void deleteDocumentProtection(Long id) {
        // A bulk delete. An unknown id removes nothing and does not fail, and objects already
        // loaded in the session are not changed.
        sessionFactory.getCurrentSession()
                .createQuery("delete from DocumentProtection p where p.id = :id")
                .setLong("id", id)
                .executeUpdate();
    }

    /** Removes every protection of the user (or group); returns how many there were. */
    public int deleteByResource(String userId, boolean isGroup) {
        // A user and a group with the same id are told apart by isGroup.
        return sessionFactory.getCurrentSession()
                .createQuery("delete from DocumentProtection p where p.userId = :userId and p.isGroup = :isGroup")
                .setString("userId", userId)
                .setBoolean("isGroup", isGroup)
                .executeUpdate();
    }

    /** The protections of the user (or group) on the class. */
    @SuppressWarnings("unchecked")
    @Transactional(readOnly = true)
    public List<DocumentProtection> getDocumentProtectionForUser(String userId, Boolean isGroup, Long docClassId) {
        // isGroup is unboxed for the query, so it must not be null.
        return sessionFactory.getCurrentSession()
                .createQuery("from DocumentProtection p where p.userId = :userId and p.isGroup = :isGroup"
                        + " and p.documentClass.id = :docClassId order by p.id")
                .setString("userId", userId)
                .setBoolean("isGroup", isGroup)
                .setLong("docClassId", docClassId)
                .list();
    }

    /** All protections on the class. */
    @SuppressWarnings("unchecked")
    @Transactional(readOnly = true)
    public List<DocumentProtection> getDocumentProtection(Long docClassId) {
        // Protections of users and of groups together, in id order.
        return sessionFactory.getCurrentSession()
                .createQuery("from DocumentProtection p where p.documentClass.id = :docClassId order by p.id")
                .setLong("docClassId", docClassId)
                .list();
    }
}
