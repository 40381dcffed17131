/*
 * Checks that audits are stored and read back. One is a failed e-mail audit written by
 * AuditEmail.logAudit, the other a successful audit built with AuditBuilder, and each is loaded
 * again by Hibernate with its parameter map. Times are checked against dates taken just before and
 * after each step. Both audits are tied to a random user name, and the finally block deletes them
 * by that name or by the returned id.
 */
package com.valdador.pwfl.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.talrarex.email.AuditEmail;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.test.TestContext;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class AuditTest {

    @Test
    void auditsAreStoredAndReadBack() throws Exception {
        TestContext.start();
        String user = "audit-" + UUID.randomUUID();
        // A minute in the past, so the stored start can be told apart from the logging time.
        Date started = new Date(System.currentTimeMillis() - 60_000);
        Long automaticId = null;
        try {
            // a failed e-mail, audited through the manual builder
            AuditEmail auditEmail = new AuditEmail();
            auditEmail.setUserName(user);
            auditEmail.setProcessId("proc-1");
            Date beforeLog = new Date();
            auditEmail.logAudit(started, false, new String[]{"a@example.com", "b@example.com"}, "Invoice", "timeout");
            Date afterLog = new Date();

            Audit manual = TransactionWrapper.get().doInHibernateTransaction(
                    (TransactionWrapper.HibernateCallable<Audit>) session -> {
                        Audit audit = (Audit) session.createQuery("from Audit where username = :user")
                                .setString("user", user).uniqueResult();
                        // Touching the map loads it inside the transaction, so it can be read
                        // after the session closes.
                        audit.getParams().size();
                        return audit;
                    });
            assertEquals(AuditTypes.AUDIT_SEND_EMAIL, manual.getType());
            assertFalse(manual.isSuccess());
            assertEquals(started.getTime(), manual.getStarted().getTime());
            // no stop time given: the time of logging
            assertTrue(!manual.getStopped().before(beforeLog) && !manual.getStopped().after(afterLog));
            // The recipients are joined with ", " into one value, and the process id set on the
            // e-mail object is stored with the other parameters.
            assertEquals(ImmutableMap.of("subject", "Invoice", "recipient", "a@example.com, b@example.com",
                    "errorMessage", "timeout", "processId", "proc-1"), manual.getParams());

            // the automatic builder times the action from getInstance() to its build
            Date beforeStart = new Date();
            // The user is active only while the builder is created, yet the audit keeps that user
            // name, so the builder reads it before deactivate.
            UserContext.activate(UserInfo.anonymous(user));
            AuditBuilder builder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_SYSTEM_STARTED);
            UserContext.deactivate();
            // Parameter values are objects; the integer 2 comes back as the string "2".
            builder.params(ImmutableMap.<String, Object>of("attempt", 2, "user", user));
            automaticId = builder.buildSuccess().log();
            Date afterStop = new Date();

            // An effectively final copy, so the lambda can use it.
            Long id = automaticId;
            Audit automatic = TransactionWrapper.get().doInHibernateTransaction(
                    (TransactionWrapper.HibernateCallable<Audit>) session -> {
                        Audit audit = (Audit) session.get(Audit.class, id);
                        audit.getParams().size();
                        return audit;
                    });
            assertEquals(AuditTypes.AUDIT_SYSTEM_STARTED, automatic.getType());
            assertTrue(automatic.isSuccess());
            assertEquals(user, automatic.getUsername());
            assertFalse(automatic.getStarted().before(beforeStart));
            assertFalse(automatic.getStopped().before(automatic.getStarted()));
            assertFalse(automatic.getStopped().after(afterStop));
            assertEquals(ImmutableMap.of("attempt", "2", "user", user), automatic.getParams());
        } finally {
            // setLong takes a primitive long, so when no id was returned, -1 is bound instead of
            // unboxing null.
            Long id = automaticId;
            TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
                session.createSQLQuery("delete from pm_audit where username = :user or id = :id")
                        .setString("user", user).setLong("id", id == null ? -1L : id).executeUpdate();
            });
        }
    }
}
