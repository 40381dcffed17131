package com.talrarex.util.notifications;

import com.talrarex.database.notifications.Notification;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Leaves in-app notices for the users of the system.
 */
public class NotificationManager {

    private static final Logger log = Logger.getLogger(NotificationManager.class);

    private NotificationManager() {
    }

    /**
     * Stores a notice for the receiver with the sender, message and failure flag the notification
     * has now, so the same notification may be changed and added again for another receiver.
     */
    public static void add(Notification notification, NotificationReceiver receiver) {
        // A new entity on every call, so each save stores a new notice and the caller's
        // notification is never stored.
        Notification notice = new Notification();
        notice.setSender(notification.getSender());
        notice.setMessage(notification.getMessage());
        notice.setFailure(notification.isFailure());
        notice.setReceiverType(receiver.getType());
        notice.setReceiver(receiver.getName());
        // The time of storing, not of the caller's notification.
        notice.setCreated(new Date());
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> session.save(notice));
        // The receiver prints through its Lombok toString, with type and name.
        log.info("Notice for " + receiver + " stored: " + notice.getMessage());
    }
}
