package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.support.FetchPaths;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads users and groups by name.
 */
@Service
@Transactional(readOnly = true)
public class UserService {

    @Autowired
    private SessionFactory sessionFactory;

    /** The user of the name, or null. */
    public User getUser(String userName) {
        // No case folding, unlike UserFinder.findByUserNameIgnoreCase. uniqueResult throws when
        // several users share the name.
        return (User) sessionFactory.getCurrentSession()
                .createQuery("from User u where u.userName = :userName")
                .setString("userName", userName)
                .uniqueResult();
    }

    /** The user of the name with the associations of the paths loaded (e.g. "groups"), or null. */
    public User getUser(String userName, String... fetch) {
        // Runs the plain lookup, then lets FetchPaths load the paths within the same read-only
        // transaction.
        return FetchPaths.initialize(sessionFactory, getUser(userName), fetch);
    }

    /** The group of the name, or null. */
    public UserGroup getGroup(String name) {
        // uniqueResult gives null for an unknown name and throws when several groups share it.
        return (UserGroup) sessionFactory.getCurrentSession()
                .createQuery("from UserGroup g where g.name = :name")
                .setString("name", name)
                .uniqueResult();
    }
}
