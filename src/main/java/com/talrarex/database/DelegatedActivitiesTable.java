package com.talrarex.database;

import lombok.Getter;
import lombok.Setter;

/**
 * A task (activity) handed from one user to another: userId is the user whose task it was,
 * delegatedUserId the user who got it.
 */
@Getter
@Setter
public class DelegatedActivitiesTable {

    private Long id;
    private String activityId;
    private String userId;
    private String delegatedUserId;
}
