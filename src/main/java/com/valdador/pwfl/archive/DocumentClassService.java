package com.valdador.pwfl.archive;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads the document classes of the archive, the classes a user may use, where their files go and
 * their texts in the current user's language.
 */
@Service
@Transactional(readOnly = true)
public class DocumentClassService {

    @Autowired
    private SessionFactory sessionFactory;

    /** The class of the id, or null. */
    public DocumentClass get(Long id) {
        return (DocumentClass) sessionFactory.getCurrentSession().get(DocumentClass.class, id);
    }

    /** All classes in their list order. */
    @SuppressWarnings("unchecked")
    public List<DocumentClass> getAll() {
        // Classes with the same orderId are ordered by id, so the order is stable.
        return sessionFactory.getCurrentSession()
                .createQuery("from DocumentClass d order by d.orderId, d.id")
                .list();
    }

    /**
     * The classes, in list order, whose documents the user may read or add to the archive.
     */
    public List<DocumentClass> getDocumentClassesForUser(String userName) {
        return getAll().stream().filter(documentClass -> {
            // The class's right path; either reading or releasing to the archive is enough.
            String right = RightTreeBuilder.builder().system().archive().docClasses().custom(documentClass.getId()).build();
            return Authorization.CheckRight(right + ".read", userName, false) == Authorization.GRANTED
                    || Authorization.CheckRight(right + ".release.archive", userName, false) == Authorization.GRANTED;
        }).collect(Collectors.toList());
    }

    /**
     * The directory of the class's files below the path of its storage device, ending with a
     * separator.
     */
    public String getFullPathForDocClass(Long id) {
        // Relative to the device path, e.g. "12/" for class 12 where the separator is '/'.
        // FileSaver joins it to the device path.
        return id + File.separator;
    }

    /**
     * The class's name or description in the current user's language: the administrators' custom
     * translation of the stored text, or the text itself; "" for a class without it.
     */
    public String getDocumentClassTranslation(Long id, TranslatedFieldType fieldType) {
        DocumentClass documentClass = get(id);
        if (documentClass == null) {
            // An unknown class gives "" rather than null.
            return "";
        }
        // Any field type but DESCRIPTION reads the name.
        String text = fieldType == TranslatedFieldType.DESCRIPTION ? documentClass.getDescription() : documentClass.getName();
        if (StringUtils.isEmpty(text)) {
            return "";
        }
        // The stored text is the key of the translation, looked up in the locale bound to the
        // current thread.
        return new I18NCustom(LocaleContextHolder.getLocale()).getStringSilent(text);
    }
}
