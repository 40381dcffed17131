package com.valdador.pwfl.archive;

import org.hibernate.Hibernate;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Tells where the archive stores the files of document classes.
 */
@Service
@Transactional(readOnly = true)
public class ArchiveStorageService {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * The storage device of the document class, or null when the class has none (or there is no
     * such class).
     */
    public Device getDeviceForDocumentClass(Long docClassId) {
        // get returns null for an unknown id rather than throwing.
        DocumentClass documentClass = (DocumentClass) sessionFactory.getCurrentSession().get(DocumentClass.class, docClassId);
        if (documentClass == null || documentClass.getDevice() == null) {
            return null;
        }
        // Loads the device while the session is open, so the caller can read its fields after the
        // transaction ends even if the association is lazy.
        Hibernate.initialize(documentClass.getDevice());
        return documentClass.getDevice();
    }
}
