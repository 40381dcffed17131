package com.valdador.pwfl.test;

import com.valdador.pwfl.administration.email.configuration.EmailAuthenticationMethod;
import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;
import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * E-mail accounts on a local test server, and the e-mail audits of a test run, for the e-mail
 * tests.
 */
public final class MailTestData {

    private MailTestData() {
    }

    /** A stored account sending as sender@localhost through the server on the port, without login. */
    public static EmailConfiguration saveAccount(String name, int port, Consumer<EmailConfiguration> settings) {
        EmailConfiguration account = new EmailConfiguration();
        account.setName(name);
        account.setEmail("sender@localhost");
        account.setMailUser("sender");
        account.setSmtpMailServer("127.0.0.1");
        account.setSmtpPortNumber(port);
        account.setTimeout(5000);
        account.setEmailAuthenticationMethod(EmailAuthenticationMethod.NONE);
        // Applied after the defaults, so a caller can override any of them before the save.
        settings.accept(account);
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> session.save(account));
        return account;
    }

    public static void update(EmailConfiguration account, Consumer<EmailConfiguration> change) {
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
            // The change goes to the copy loaded in this session, which is written at commit.
            // Changing the passed object alone is not stored.
            EmailConfiguration stored = (EmailConfiguration) session.get(EmailConfiguration.class, account.getId());
            change.accept(stored);
        });
    }

    public static void deleteAccount(EmailConfiguration account) {
        // A null account is ignored, so cleanup in a finally block works when the account was
        // never saved.
        if (account != null) {
            TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session ->
                    session.delete(session.get(EmailConfiguration.class, account.getId())));
        }
    }

    /** The audits with a parameter of the name and value, with their parameters, oldest first. */
    @SuppressWarnings("unchecked")
    public static List<Audit> audits(String param, String value) {
        return TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable<List<Audit>>) session -> {
            List<Audit> audits = session.createQuery("from Audit a where a.params[:param] = :value order by a.id")
                    .setString("param", param).setString("value", value).list();
            // Loads each parameter map while the session is open, so values() can read it
            // afterwards.
            audits.forEach(audit -> audit.getParams().size());
            return audits;
        });
    }

    /** Waits up to ten seconds until there are as many audits as given; the audits there are. */
    public static List<Audit> awaitAudits(String param, String value, int count) throws InterruptedException {
        // Polls every 50 ms. On timeout it returns fewer audits instead of failing, so the
        // caller's assertion shows what arrived.
        long end = System.currentTimeMillis() + 10_000;
        List<Audit> audits = audits(param, value);
        while (audits.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            audits = audits(param, value);
        }
        return audits;
    }

    /** Deletes the audits that have a parameter value containing the text. */
    public static void deleteAudits(String text) {
        // The text is wrapped in % on both sides. Any % or _ inside it also acts as a wildcard.
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session ->
                session.createSQLQuery("delete from pm_audit where id in (select audit_id from pm_audit_param where value like :text)")
                        .setString("text", "%" + text + "%").executeUpdate());
    }

    public static List<String> values(List<Audit> audits, String param) {
        return audits.stream().map(audit -> audit.getParams().get(param)).collect(Collectors.toList());
    }
}
