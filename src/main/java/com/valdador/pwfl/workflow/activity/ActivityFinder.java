/*
 * Runs HQL against the engine's activity and assignment entities on the Hibernate session of the
 * current transaction. The class-level read-only transaction covers both methods, so callers need
 * not open one. The rows come back as ActivityEntity objects typed as Activity.
 */
package com.valdador.pwfl.workflow.activity;

import java.util.Collections;
import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads activity instances from the engine's tables.
 */
@Repository
@Transactional(readOnly = true)
public class ActivityFinder {

    @Autowired
    private SessionFactory sessionFactory;

    /** The activities of the process that are assigned to the user. */
    @SuppressWarnings("unchecked")
    public List<Activity> findActivitiesAssignedToUserFromProcess(String userName, String processId) {
        // The exists subquery tests the user's assignment rows without joining them, so each
        // matching activity appears once however many such rows there are.
        return sessionFactory.getCurrentSession()
                .createQuery("from ActivityEntity a where a.processId = :processId and exists (from"
                        + " ActivityAssignment aa where aa.activityId = a.activityId and aa.userName = :userName)")
                .setString("processId", processId)
                .setString("userName", userName)
                .list();
    }

    /** The activities of the processes. */
    @SuppressWarnings("unchecked")
    public List<Activity> findByProcessIds(List<String> processIds) {
        // An empty in-list is invalid in HQL, so this returns early without querying.
        if (processIds.isEmpty()) {
            return Collections.emptyList();
        }
        return sessionFactory.getCurrentSession()
                .createQuery("from ActivityEntity a where a.processId in (:processIds)")
                .setParameterList("processIds", processIds)
                .list();
    }
}
