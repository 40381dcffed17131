package com.talrarex.util.notifications;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The receiver of an in-app notice: its type and its name (a user name for a user).
 */
@Getter
@AllArgsConstructor
@ToString
public class NotificationReceiver {

    /**
     * Lombok makes the getters, the constructor (type, name) and toString.
     */
    private final NotificationReceiverType type;
    private final String name;
}
