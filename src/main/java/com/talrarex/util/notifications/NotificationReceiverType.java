package com.talrarex.util.notifications;

/**
 * Who an in-app notice goes to: a system user, named by user name.
 */
public enum NotificationReceiverType {
    /**
     * Every receiver is a user, named by user name.
     */
    USER
}
