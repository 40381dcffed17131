// Stand-in for the workflow engine's (Enhydra Shark) resource (user): only the members the project calls.
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.EngineTables;
import org.enhydra.shark.api.client.wfbase.BaseException;

/**
 * A user activities can be assigned to, by username.
 */
public class WfResource {

    private final String username;

    public WfResource(String username) {
        this.username = username;
    }

    public String resource_key() {
        return username;
    }

    /**
     * Whether this user is assigned the activity of the given assignment too.
     *
     * @throws BaseException when the given assignment no longer exists
     */
    public boolean is_member_of_work_items(WfAssignment assignment) throws BaseException {
        return EngineTables.inOwnTransaction(t -> {
            String sql = "select 1 from assignmentstable where activityid = ? and resourceid = ?";
            if (EngineTables.value(t, sql, assignment.activityId, assignment.resourceName) == null) {
                throw new BaseException("Activity " + assignment.activityId + " is not assigned to "
                        + assignment.resourceName);
            }
            return EngineTables.value(t, sql, assignment.activityId, username) != null;
        });
    }
}
