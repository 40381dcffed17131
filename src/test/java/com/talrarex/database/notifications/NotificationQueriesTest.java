/*
 * One test saves, in a single transaction, a notification definition, two bindings of it to one
 * process (one at process level with a null activity, one for act1), a recipient, a notification
 * row and an email notification. A second transaction runs the queries against these rows. The
 * child entities hold the definition's Long id as a string. The finally block deletes the children
 * by that id before the definition, then the email notification by process type.
 */
package com.talrarex.database.notifications;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.database.EmailNotificationTable;
import com.talrarex.database.NotificationsTable;
import com.valdador.pwfl.test.TestContext;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.List;
import java.util.UUID;

import org.hibernate.Session;
import org.junit.jupiter.api.Test;

/**
 * The HQL that DBManagement runs over the notification entities, with its own strings and
 * parameter bindings, against the mapped tables.
 */
class NotificationQueriesTest {

    @Test
    void queriesOfDbManagementFindTheRowsOfADefinition() throws Exception {
        TestContext.start();
        TransactionWrapper tx = TransactionWrapper.get();
        String processDefId = "proc-" + UUID.randomUUID();
        Long defId = tx.doInHibernateTransaction((Session session) -> {
            NotificationDefTable def = new NotificationDefTable();
            def.setName("deadline of " + processDefId);
            def.setConditionType("deadline");
            def.setConditionVal("2");
            Long id = (Long) session.save(def);
            session.save(procAct(id, processDefId, null));
            session.save(procAct(id, processDefId, "act1"));
            NotificationRecipientTable recipient = new NotificationRecipientTable();
            recipient.setNotificationDefId(id.toString());
            recipient.setRecipientType("user");
            recipient.setRecipientVal("old-" + processDefId);
            session.save(recipient);
            NotificationsTable notification = new NotificationsTable();
            notification.setNotificationDefId(id.toString());
            notification.setProcessId("pi-" + processDefId);
            notification.setActivityId("");
            notification.setRecipientUserIds("");
            session.save(notification);
            EmailNotificationTable email = new EmailNotificationTable();
            email.setSProcessTypeName(processDefId);
            email.setSTaskName("");
            email.setSUserName("*");
            email.setSNotificationType("create");
            session.save(email);
            return id;
        });
        try {
            tx.doInHibernateTransaction((Session session) -> {
                // getNotificationDefByProcessDefIdAndActivityDefId, process level: the ids come
                // back as strings and are joined into the second query
                List<String> ids = session.createQuery("select DISTINCT z.notificationDefId from NotificationProcActTable as z where processDefId = :processDefId "
                        + "and (activityDefId = '' or activityDefId is null)")
                        .setParameter("processDefId", processDefId).list();
                String joined = "";
                for (int i = 0; i < ids.size(); i++) {
                    joined += ids.get(i);
                }
                List<NotificationDefTable> defs = session.createQuery("select z from NotificationDefTable as z " + "WHERE z.id IN (" + joined + ") ").list();
                assertEquals(1, defs.size());
                assertEquals(defId, defs.get(0).getId());

                String key = defId.toString();
                // Counts both bindings of the definition, the process-level one and the act1 one.
                // The key is parsed back to a long for setLong.
                assertEquals(2, session.createQuery("select z from NotificationProcActTable as z where notificationDefId = :notificationDefId")
                        .setLong("notificationDefId", Long.parseLong(key)).list().size());
                // This bulk HQL update goes straight to the database. The select that follows
                // reads the recipient with its new value.
                session.createQuery("update NotificationRecipientTable set recipientVal=:targetUser where recipientVal=:sourceUser")
                        .setParameter("sourceUser", "old-" + processDefId).setParameter("targetUser", "new-" + processDefId).executeUpdate();
                List<NotificationRecipientTable> recipients = session.createQuery("select z from NotificationRecipientTable as z where notificationDefId = :notificationDefId")
                        .setLong("notificationDefId", Long.parseLong(key)).list();
                assertEquals("new-" + processDefId, recipients.get(0).getRecipientVal());

                // changeNotification updates the row it read
                NotificationsTable notification = (NotificationsTable) session.createQuery("select z from NotificationsTable as z where processId = :processId and activityId = ''")
                        .setString("processId", "pi-" + processDefId).uniqueResult();
                // flush writes the change and clear empties the session. Without clear, the next
                // query would return the same cached instance instead of a row built from the
                // database.
                notification.setRecipientUserIds("anna;jan");
                session.update(notification);
                session.flush();
                session.clear();
                NotificationsTable changed = (NotificationsTable) session.createQuery("select z from NotificationsTable as z where notificationDefId = :notificationDefId")
                        .setLong("notificationDefId", Long.parseLong(key)).uniqueResult();
                assertEquals("anna;jan", changed.getRecipientUserIds());
                assertEquals(key, changed.getNotificationDefId());

                // The email notification is found by three string parameters; the empty task name
                // must match the empty string it was saved with.
                assertEquals(1, session.createQuery("select z from EmailNotificationTable as z"
                        + " where SProcessTypeName = :processTypeName"
                        + " and SNotificationType = :notificationType"
                        + " and STaskName = :taskName")
                        .setString("processTypeName", processDefId).setString("notificationType", "create").setString("taskName", "").list().size());
                return null;
            });
        } finally {
            tx.doInHibernateTransaction((Session session) -> {
                // Bindings, recipients and notifications are deleted by the definition id before
                // the definition itself. The last delete count is returned only to satisfy the
                // callback.
                for (String entity : new String[] {"NotificationProcActTable", "NotificationRecipientTable", "NotificationsTable"}) {
                    session.createQuery("delete from " + entity + " where notificationDefId = :id").setLong("id", defId).executeUpdate();
                }
                session.createQuery("delete from NotificationDefTable where id = :id").setLong("id", defId).executeUpdate();
                return session.createQuery("delete from EmailNotificationTable where SProcessTypeName = :p").setString("p", processDefId).executeUpdate();
            });
        }
    }

    /**
     * Builds an unsaved binding; a null activity makes it a process-level binding.
     */
    private static NotificationProcActTable procAct(Long defId, String processDefId, String activityDefId) {
        NotificationProcActTable procAct = new NotificationProcActTable();
        procAct.setNotificationDefId(defId.toString());
        procAct.setProcessDefId(processDefId);
        procAct.setActivityDefId(activityDefId);
        return procAct;
    }
}
