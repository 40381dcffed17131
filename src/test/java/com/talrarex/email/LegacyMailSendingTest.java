/*
 * Sends mail against a local test SMTP server built with one address whose mail the test expects
 * to fail. Setup sets a random DES key property, saves a default password-login account on that
 * server and writes the four buffer system parameters. Teardown removes the parameters, the
 * account and the run's audits, then restores the key. The tests run in declared order. The first
 * sends directly through EmailClientImpl, then queues through MailClient before starting the
 * shared buffer timer. startBuffer creates that timer once, so the second test reuses it.
 */
package com.talrarex.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.email.buffer.BufferedMailSender;
import com.talrarex.security.DesEncrypter;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.email.EmailClient;
import com.valdador.pwfl.administration.email.configuration.EmailAuthenticationMethod;
import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;
import com.valdador.pwfl.administration.email.configuration.EmailConfigurationService;
import com.valdador.pwfl.administration.user.security.exception.EmailConfigurationException;
import com.valdador.pwfl.administration.user.security.service.EmailSupportService;
import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.test.MailTestData;
import com.valdador.pwfl.test.RefusingGreenMail;
import com.valdador.pwfl.test.TestContext;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The legacy mail client and the e-mail support service, on a default account that logs in with
 * its password, with the global mail buffer switched on (as it stays for the whole JVM once the
 * buffered sender is loaded).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LegacyMailSendingTest {

    /**
     * Eight-character random suffix on every address, subject, account name and credential, so
     * this run's mail and audits can be told apart and deleted.
     */
    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);
    /**
     * Given to the server constructor. Mail to this address is expected to end in a failed audit
     * when the buffer flushes.
     */
    private static final String REFUSED = "refused-" + RUN + "@localhost";
    /**
     * Keys written in start with the value at the same index in its local array, and deleted in
     * stop.
     */
    private static final String[] BUFFER_PARAMETERS = {
            DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_BUFFERED_ENABLED.getKey(),
            DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_BUFFERED_PERIOD.getKey(),
            DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_BUFFERED_TRYAFTER.getKey(),
            DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_BUFFERED_MAXATTEMPTS.getKey()};

    /**
     * Whatever the key property held before start (null when unset), so stop can clear or restore
     * it.
     */
    private static String previousKey;
    private static RefusingGreenMail server;
    private static EmailConfiguration account;
    /**
     * Null until a test calls startBuffer; cancelled in stop.
     */
    private static Timer bufferTimer;

    @BeforeAll
    static void start() throws Exception {
        TestContext.start();
        // A fresh 16-byte key, Base64-encoded into the DesEncrypter property before the account
        // password is encrypted below, so the stored password is encrypted under this run's key.
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        previousKey = System.setProperty(DesEncrypter.KEY_PROPERTY, Base64.getEncoder().encodeToString(key));
        server = new RefusingGreenMail(REFUSED);
        server.start();
        // The account below gets the same SMTP user and password, so its password login matches
        // the server.
        server.setUser("sender@localhost", "smtp-" + RUN, "secret-" + RUN);
        // Marked as the default configuration, which the tests later fetch through
        // EmailConfigurationService.
        account = MailTestData.saveAccount("legacy " + RUN, server.port(), configuration -> {
            configuration.setDefaultConfiguration(true);
            configuration.setEmailAuthenticationMethod(EmailAuthenticationMethod.PASSWORD);
            configuration.setSmtpUser("smtp-" + RUN);
            configuration.setUserPassword(new DesEncrypter().encrypt("secret-" + RUN));
        });
        // Matched by index: enabled true, period 300, try-after 5000, max attempts 2.
        String[] values = {"true", "300", "5000", "2"};
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
            for (int i = 0; i < BUFFER_PARAMETERS.length; i++) {
                // Deleting any existing row for the key before saving leaves one row per key,
                // whatever an earlier run left behind.
                session.createQuery("delete from SystemParameter p where p.key = :key").setString("key", BUFFER_PARAMETERS[i]).executeUpdate();
                session.save(new SystemParameter(BUFFER_PARAMETERS[i], values[i]));
            }
        });
    }

    @AfterAll
    static void stop() {
        // Null when startBuffer never ran.
        if (bufferTimer != null) {
            bufferTimer.cancel();
        }
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
            for (String parameter : BUFFER_PARAMETERS) {
                session.createQuery("delete from SystemParameter p where p.key = :key").setString("key", parameter).executeUpdate();
            }
        });
        MailTestData.deleteAccount(account);
        MailTestData.deleteAudits(RUN);
        server.stop();
        // Clears the property if it was unset before start, otherwise puts the old key back.
        if (previousKey == null) {
            System.clearProperty(DesEncrypter.KEY_PROPERTY);
        } else {
            System.setProperty(DesEncrypter.KEY_PROPERTY, previousKey);
        }
    }

    /** The buffered sender's timer, started as at system start. */
    private static synchronized void startBuffer() {
        // The method is synchronized and the null check guards the start, so the timer starts only
        // once however many tests call this.
        if (bufferTimer == null) {
            bufferTimer = BufferedMailSender.getInstance().start();
        }
    }

    @Test
    @Order(1)
    void clientSendsTextAndHtmlWithFileAttachmentsAndBufferSendsQueuedMailWhenItFlushes() throws Exception {
        // Holds the text a;b. It is attached to both direct messages and deleted in finally.
        File file = File.createTempFile("data", ".csv");
        try {
            Files.write(file.toPath(), "a;b".getBytes(StandardCharsets.UTF_8));
            EmailConfiguration defaultAccount = SpringContext.getBean(EmailConfigurationService.class).getDefaultConfiguration();
            // The inbox is read just after, without waiting, so this client's sends are expected
            // to arrive at once.
            EmailClient client = new EmailClientImpl(defaultAccount);
            String textTo = "text-" + RUN + "@localhost";
            String htmlTo = "html-" + RUN + "@localhost";
            // The file path is attached under the display name data.csv. The next call's trailing
            // true sends the body as HTML.
            client.sendMessage(textTo, "Text " + RUN, "plain body", new String[]{file.getPath()}, new String[]{"data.csv"});
            client.sendMessage(htmlTo, "Html " + RUN, "<b>bold</b>", new String[]{file.getPath()}, new String[]{"data.csv"}, true);

            // Each message is multipart: the body comes first, then the attachment with its given
            // name and the file's bytes.
            MimeMultipart text = (MimeMultipart) server.inbox(textTo).get(0).getContent();
            assertTrue(text.getBodyPart(0).isMimeType("text/plain"));
            assertEquals("plain body", text.getBodyPart(0).getContent());
            assertEquals("data.csv", text.getBodyPart(1).getFileName());
            assertEquals("a;b", IOUtils.toString(text.getBodyPart(1).getInputStream(), StandardCharsets.UTF_8));
            MimeMultipart html = (MimeMultipart) server.inbox(htmlTo).get(0).getContent();
            assertTrue(html.getBodyPart(0).isMimeType("text/html"));
            assertEquals("<b>bold</b>", html.getBodyPart(0).getContent());
            assertEquals("data.csv", html.getBodyPart(1).getFileName());

            // with the global buffer on, messages wait until the buffered sender flushes
            String queuedTo = "queued-" + RUN + "@localhost";
            MailClient mailClient = new MailClient(defaultAccount);
            mailClient.sendMessage(queuedTo, "Queued " + RUN, "<i>later</i>", true);
            mailClient.sendMessage(REFUSED, "Refused " + RUN, "never", false);
            // Checked before the buffer starts, so an empty inbox shows the message is being held.
            assertEquals(0, server.inbox(queuedTo).size());
            startBuffer();
            // Waits for the expected count rather than assuming when the timer fires.
            List<MimeMessage> queued = server.awaitInbox(queuedTo, 1);
            assertEquals(1, queued.size());
            assertEquals("Queued " + RUN, queued.get(0).getSubject());
            assertEquals("<i>later</i>", queued.get(0).getContent());
            // audited when queued and when flushed: the refused message fails, the other succeeds
            MailTestData.awaitAudits("subject", "Refused " + RUN, 2);
            assertEquals(Arrays.asList(true, false), MailTestData.audits("subject", "Refused " + RUN).stream()
                    .map(Audit::isSuccess).collect(Collectors.toList()));
            // The queued message is audited twice, both times as success.
            assertEquals(Arrays.asList(true, true), MailTestData.audits("subject", "Queued " + RUN).stream()
                    .map(Audit::isSuccess).collect(Collectors.toList()));
        } finally {
            file.delete();
        }
    }

    @Test
    @Order(2)
    void supportServiceSendsTemplateWithValuesAndRefusesAccountWithoutServerOrUser() throws Exception {
        // Needed if the first test did not run; the support service's mail is then read only once
        // the buffer has flushed it.
        startBuffer();
        EmailSupportService emailSupport = SpringContext.getBean(EmailSupportService.class);
        String to = "support-" + RUN + "@localhost";
        // Insertion order is kept. The code value holds a dollar sign, which the expected body
        // shows is inserted literally.
        Map<String, String> values = new LinkedHashMap<>();
        values.put("#USER#", "Anna");
        values.put("#CODE#", "$1x");

        // Polish template. The expected body below shows both placeholders replaced by the map's
        // values.
        emailSupport.sendEmail(to, "Support " + RUN, emailSupport.getEmailTemplate("emailSupportTest", new Locale("pl")), values);

        List<MimeMessage> received = server.awaitInbox(to, 1);
        assertEquals(1, received.size());
        assertEquals("Support " + RUN, received.get(0).getSubject());
        assertEquals("<p>Witaj Anna, Twój kod: $1x</p>", received.get(0).getContent());
        // no template in the language: the one without a language
        assertEquals("<p>Hello #USER#, your code: #CODE#</p>",
                IOUtils.toString(emailSupport.getEmailTemplate("emailSupportTest", Locale.GERMAN), StandardCharsets.UTF_8));

        // The unchanged account passes. Each update after this breaks one field, and validation
        // must throw.
        emailSupport.validateEmailConfiguration();
        try {
            MailTestData.update(account, configuration -> configuration.setSmtpMailServer(null));
            assertThrows(EmailConfigurationException.class, emailSupport::validateEmailConfiguration);
            // The server is restored and the SMTP user is set to a single space, so a blank user
            // alone must fail validation.
            MailTestData.update(account, configuration -> {
                configuration.setSmtpMailServer("127.0.0.1");
                configuration.setSmtpUser(" ");
            });
            assertThrows(EmailConfigurationException.class, emailSupport::validateEmailConfiguration);
        } finally {
            // In finally, so server and user are put back even when an assertion fails, leaving a
            // working account for stop.
            MailTestData.update(account, configuration -> {
                configuration.setSmtpMailServer("127.0.0.1");
                configuration.setSmtpUser("smtp-" + RUN);
            });
        }
    }
}
