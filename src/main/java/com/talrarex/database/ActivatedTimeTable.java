package com.talrarex.database;

import lombok.Getter;
import lombok.Setter;

/**
 * When a task (activity) was accepted, in milliseconds since the epoch.
 */
@Getter
@Setter
public class ActivatedTimeTable {

    private Long id;
    private String activityId;
    private Long activatedTime;
}
