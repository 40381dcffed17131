/*
 * Forces lazy Hibernate associations to load by walking dotted property paths from an entity, so
 * the loaded graph can be read after the session closes. Each path is split on dots, and a
 * recursive walk takes the parts in turn. It initializes each value, fans out over collection
 * elements without advancing the path, and otherwise reads the next property through the session
 * factory's class metadata.
 */
package com.valdador.pwfl.support;

import java.util.ArrayList;
import java.util.Collection;

import org.hibernate.Hibernate;
import org.hibernate.SessionFactory;
import org.hibernate.proxy.HibernateProxy;

/**
 * Loads the associations that finders are asked to fetch, named as property paths such as
 * "roles" or "higherPosition.user", so they can be read after the session is closed.
 */
public final class FetchPaths {

    private FetchPaths() {
    }

    public static <T> T initialize(SessionFactory sessionFactory, T entity, String... paths) {
        if (entity != null) {
            for (String path : paths) {
                // For "higherPosition.user" the walk initializes the entity and reads
                // higherPosition at index 0, then initializes that and reads user at index 1, then
                // initializes the user and stops at index 2.
                initialize(sessionFactory, entity, path.split("\\."), 0);
            }
        }
        return entity;
    }

    public static <T extends Collection<?>> T initializeAll(SessionFactory sessionFactory, T entities, String... paths) {
        for (Object entity : entities) {
            initialize(sessionFactory, entity, paths);
        }
        return entities;
    }

    private static void initialize(SessionFactory sessionFactory, Object value, String[] path, int index) {
        if (value == null) {
            return;
        }
        Hibernate.initialize(value);
        if (index == path.length) {
            return;
        }
        if (value instanceof Collection) {
            // Elements keep the same index, so the rest of the path is applied to every element of
            // the collection.
            for (Object element : new ArrayList<>((Collection<?>) value)) {
                initialize(sessionFactory, element, path, index);
            }
            return;
        }
        Object entity = value instanceof HibernateProxy
                ? ((HibernateProxy) value).getHibernateLazyInitializer().getImplementation() : value;
        Object property = sessionFactory.getClassMetadata(Hibernate.getClass(entity)).getPropertyValue(entity, path[index]);
        initialize(sessionFactory, property, path, index + 1);
    }
}
