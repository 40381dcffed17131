// Stand-in for the workflow engine's (Enhydra Shark) assignment of an activity to a user: only the members the project calls.
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.EngineTables;
import org.enhydra.shark.api.client.wfbase.BaseException;

/**
 * One row of assignmentstable: an activity assigned to a user.
 */
public class WfAssignment {

    final String activityId;
    String resourceName;

    public WfAssignment(String activityId, String resourceName) {
        this.activityId = activityId;
        this.resourceName = resourceName;
    }

    public WfResource assignee() {
        return new WfResource(resourceName);
    }

    /** Gives the assignment to another user, who must not hold one for the activity already. */
    public void set_assignee(WfResource resource) throws BaseException {
        String newName = resource.resource_key();
        EngineTables.inOwnTransaction(t -> {
            if (EngineTables.value(t, "select 1 from assignmentstable where activityid = ? and resourceid = ?", activityId,
                    newName) != null) {
                throw new BaseException("Activity " + activityId + " is assigned to " + newName + " already");
            }
            EngineTables.ensureResource(t, newName);
            if (EngineTables.update(t, "update assignmentstable set resourceid = ? where activityid = ? and resourceid = ?",
                    newName, activityId, resourceName) == 0) {
                throw new BaseException("Activity " + activityId + " is not assigned to " + resourceName);
            }
            return null;
        });
        resourceName = newName;
    }
}
