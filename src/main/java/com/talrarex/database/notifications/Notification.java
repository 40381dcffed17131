package com.talrarex.database.notifications;

import lombok.Getter;
import lombok.Setter;

/**
 * A notice shown to users inside the application (not an e-mail), for example that a
 * notification mail could not be sent; handed to its receivers through NotificationManager.
 */
@Getter
@Setter
public class Notification {

    private String sender;
    private String message;
    /** Whether the notice reports a failure. */
    private boolean failure;
}
