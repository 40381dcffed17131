package com.talrarex.database.notifications;

import com.talrarex.util.notifications.NotificationReceiverType;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * An in-app notice: a message from a sender, marked when it reports a failure; stored for its
 * receiver by {@link com.talrarex.util.notifications.NotificationManager}.
 */
@Getter
@Setter
public class Notification {

    private Long id;
    private String sender;
    private String message;
    /**
     * True when the message reports a failure, which lets receivers tell failure notices apart
     * from other messages.
     */
    private boolean failure;
    private NotificationReceiverType receiverType;
    private String receiver;
    private Date created;
}
