package com.valdador.pwfl.persistence.delegations;

import com.talrarex.database.DelegatedActivitiesTable;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.List;

/**
 * Stores and reads the tasks handed from one user to another, each call in a Hibernate
 * transaction of its own (or the current one).
 */
public final class DalegatedActivityDAO {

    private DalegatedActivityDAO() {
    }

    /** Stores the delegation and returns its id. */
    public static long addDelegatedActivities(DelegatedActivitiesTable delegatedActivity) {
        // save gives the generated id as a Serializable; the cast holds only while the id is
        // mapped as a Long.
        return TransactionWrapper.get().doInHibernateTransaction(
                (TransactionWrapper.HibernateCallable<Long>) session -> (Long) session.save(delegatedActivity));
    }

    /** The delegation of the activity to the user, or null; the latest one if there are several. */
    @SuppressWarnings("unchecked")
    public static DelegatedActivitiesTable getActivityDelegationForActivity(String activityId, String delegatedUserId) {
        List<DelegatedActivitiesTable> delegations = TransactionWrapper.get().doInHibernateTransaction(
                (TransactionWrapper.HibernateCallable<List<DelegatedActivitiesTable>>) session -> session
                .createQuery("from DelegatedActivitiesTable d where d.activityId = :activityId"
                        + " and d.delegatedUserId = :delegatedUserId order by d.id desc")
                .setString("activityId", activityId)
                .setString("delegatedUserId", delegatedUserId)
                .list());
        // No delegation gives null rather than an exception.
        return delegations.isEmpty() ? null : delegations.get(0);
    }

    /** Removes every delegation of the activity. */
    public static void deleteDelegatedActivities(String activityId) {
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
            // A bulk delete by query, so nothing is loaded first; an activity without delegations
            // deletes nothing and raises no error.
            session.createQuery("delete from DelegatedActivitiesTable d where d.activityId = :activityId")
                    .setString("activityId", activityId)
                    .executeUpdate();
        });
    }
}
