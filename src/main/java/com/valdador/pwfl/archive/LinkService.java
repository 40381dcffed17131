package com.valdador.pwfl.archive;

import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.support.FetchPaths;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads the links of documents, their texts in the current user's language, and the class indexes
 * their link indexes search.
 */
@Service
@Transactional(readOnly = true)
public class LinkService {

    @Autowired
    private SessionFactory sessionFactory;

    /** All links, by id. */
    @SuppressWarnings("unchecked")
    public List<Link> getAll() {
        // Ordered by id, so repeated calls list the links in the same order.
        return sessionFactory.getCurrentSession().createQuery("from Link l order by l.id").list();
    }

    /** The link of the id, or null. */
    public Link getLink(Long id) {
        // Session.get gives null for an unknown id instead of throwing, so callers must check.
        return (Link) sessionFactory.getCurrentSession().get(Link.class, id);
    }

    /**
     * The link's name or description in the current user's language: the administrators' custom
     * translation of the stored text, or the text itself; "" for a link without it.
     */
    public String getLinkTranslation(Long id, TranslatedFieldType fieldType) {
        Link link = getLink(id);
        if (link == null) {
            return "";
        }
        // Any field type other than DESCRIPTION reads the name.
        String text = fieldType == TranslatedFieldType.DESCRIPTION ? link.getDescription() : link.getName();
        // Null or empty text gives "" without a translation lookup.
        if (StringUtils.isEmpty(text)) {
            return "";
        }
        // The stored text serves as the key, looked up in the locale bound to the current thread.
        return new I18NCustom(LocaleContextHolder.getLocale()).getStringSilent(text);
    }

    /**
     * The connections of the link index to class indexes, by id; the fetch paths (e.g.
     * "documentClass") name the associations to load with them.
     */
    @SuppressWarnings("unchecked")
    public List<LinkConnection> getLinkConnectionsForLinkIndex(Long linkIndexId, String[] fetch) {
        List<LinkConnection> connections = sessionFactory.getCurrentSession()
                .createQuery("from LinkConnection c where c.linkIndexId = :linkIndexId order by c.id")
                .setLong("linkIndexId", linkIndexId)
                .list();
        // The named associations are loaded here, while this read-only transaction's session is
        // still open.
        return FetchPaths.initializeAll(sessionFactory, connections, fetch);
    }
}
