package com.valdador.pwfl.workflow.activity;

import lombok.Getter;
import lombok.Setter;

/**
 * The assignment of an activity instance to one user, as the engine keeps it in its
 * assignmentstable (read only).
 */
@Getter
@Setter
public class ActivityAssignment {

    private Long objectId;
    /**
     * The finder joins assignments to activities by activityId alone, not by process.
     */
    private String activityId;
    private String userName;
}
