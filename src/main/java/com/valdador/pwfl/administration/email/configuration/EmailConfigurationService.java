package com.valdador.pwfl.administration.email.configuration;

import com.valdador.pwfl.support.FetchPaths;

import java.util.Collection;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads the e-mail accounts: the default one, one by id, or all.
 */
@Service
@Transactional(readOnly = true)
public class EmailConfigurationService {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * @throws DefaultConfigurationNotFoundException when no account is the default one
     */
    public EmailConfiguration getDefaultConfiguration() {
        // uniqueResult throws NonUniqueResultException when more than one account is marked as
        // default.
        EmailConfiguration configuration = (EmailConfiguration) sessionFactory.getCurrentSession()
                .createQuery("from EmailConfiguration c where c.defaultConfiguration = true")
                .uniqueResult();
        if (configuration == null) {
            throw new DefaultConfigurationNotFoundException("No default e-mail configuration");
        }
        return configuration;
    }

    /**
     * The account with the associations of the paths loaded (e.g. "oauth2Connection"), or null.
     */
    public EmailConfiguration get(Long id, String... fetch) {
        // Null for an unknown id; the paths are loaded while the session is open, so they can be
        // read after the transaction ends.
        return FetchPaths.initialize(sessionFactory,
                (EmailConfiguration) sessionFactory.getCurrentSession().get(EmailConfiguration.class, id), fetch);
    }

    @SuppressWarnings("unchecked")
    public Collection<EmailConfiguration> getAll() {
        // Ordered by id, so the list keeps a stable order.
        return sessionFactory.getCurrentSession().createQuery("from EmailConfiguration c order by c.id").list();
    }
}
