package com.valdador.pwfl.workflow.activity;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * An activity instance as the engine keeps it in its activities table (read only): resourceId is
 * the user who accepted the activity, null until then; assignments are the users it is assigned to.
 */
@Getter
@Setter
public class ActivityEntity implements Activity {

    /**
     * objectId is the table key. The lookups in this tree go by activityId and processId instead.
     */
    private Long objectId;
    private String activityId;
    private String processId;
    private String resourceId;
    private Set<ActivityAssignment> assignments;
}
