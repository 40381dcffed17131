package com.talrarex.database;

import lombok.Getter;
import lombok.Setter;

/**
 * A subscription of the older e-mail notification path: on an event of the given type
 * (sNotificationType) of a process definition (sProcessTypeName) or of one of its activity
 * definitions (sTaskName, empty for the process itself), mail goes to sUserName, which is a user
 * name, a group name or "*" for every user of the task or process.
 */
@Getter
@Setter
public class EmailNotificationTable {

    private Long id;
    private String sProcessTypeName;
    private String sTaskName;
    private String sUserName;
    private String sNotificationType;
}
