package com.talrarex.database;

import lombok.Getter;
import lombok.Setter;

/**
 * A pending notification of a process or an activity instance, made from a notification
 * definition when the process or activity starts and removed once the notification is sent.
 * activityId is empty for a process-level notification; recipientUserIds holds the user names
 * resolved when the notification fires, joined with ";".
 */
@Getter
@Setter
public class NotificationsTable {

    private Long id;
    /** Id of the NotificationDefTable the notification was made from. */
    private String notificationDefId;
    private String processId;
    private String activityId;
    private String recipientUserIds;
}
