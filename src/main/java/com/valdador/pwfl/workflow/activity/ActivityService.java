package com.valdador.pwfl.workflow.activity;

import com.talrarex.database.DelegatedActivitiesTable;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.support.FetchPaths;

import java.util.Map;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Activity instances: their rows in the engine's tables, their context (variables), and the
 * record of activities handed from one user to another.
 */
@Service
public class ActivityService {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * The activity's context (its variables) by id, in a map of the caller's own; throws when
     * there is no such activity.
     */
    public Map<String, Object> getActivityContext(String processId, String activityId) {
        // Goes to the engine directly, not through this class's session factory.
        return SharkFunctions.getActivityContext(processId, activityId);
    }

    /**
     * The activity of the process with the associations of the paths loaded (e.g. "assignments"),
     * or null.
     */
    @Transactional(readOnly = true)
    public Activity getActivity(String processId, String activityId, String... fetch) {
        // uniqueResult gives null when no row matches and throws when more than one does.
        ActivityEntity activity = (ActivityEntity) sessionFactory.getCurrentSession()
                .createQuery("from ActivityEntity a where a.activityId = :activityId and a.processId = :processId")
                .setString("activityId", activityId)
                .setString("processId", processId)
                .uniqueResult();
        // The paths are loaded here while the session is still open, so they can be read after the
        // transaction ends.
        return FetchPaths.initialize(sessionFactory, activity, fetch);
    }

    /**
     * Records that the activity went from one user to another (in the delegations table, which
     * keeps no reason: the transfer type is not stored).
     */
    @Transactional
    public void addActivityDelegation(DelegatedActivity delegatedActivity) {
        DelegatedActivitiesTable delegation = new DelegatedActivitiesTable();
        delegation.setActivityId(delegatedActivity.getActivityId());
        delegation.setUserId(delegatedActivity.getFromUser());
        delegation.setDelegatedUserId(delegatedActivity.getToUser());
        // Written in the caller's transaction or a new one; the row reaches the table when that
        // transaction commits.
        sessionFactory.getCurrentSession().save(delegation);
    }
}
