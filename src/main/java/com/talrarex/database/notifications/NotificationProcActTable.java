package com.talrarex.database.notifications;

import lombok.Getter;
import lombok.Setter;

/**
 * Binds a notification definition to a process definition, or to one of its activity
 * definitions; activityDefId is null or empty for the process itself.
 */
@Getter
@Setter
public class NotificationProcActTable {

    private Long id;
    /** Id of the NotificationDefTable. */
    private String notificationDefId;
    private String processDefId;
    /**
     * Both null and "" mean the binding is for the process itself, so checks must handle both.
     */
    private String activityDefId;
}
