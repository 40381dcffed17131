package com.talrarex.database.notifications;

import lombok.Getter;
import lombok.Setter;

/**
 * A recipient of a notification definition. recipientType says how recipientVal is read (user,
 * userVariable, group, position, participant, participanthigherposition, allparticipants);
 * recipientExcluded is "true" when the users found are taken out of the recipients instead.
 */
@Getter
@Setter
public class NotificationRecipientTable {

    private Long id;
    /** Id of the NotificationDefTable. */
    private String notificationDefId;
    private String recipientType;
    private String recipientVal;
    /**
     * Held as text, not as a boolean. Only the string "true" marks an exclusion, so compare it as
     * a string.
     */
    private String recipientExcluded;
}
