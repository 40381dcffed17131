/*
 * Integration tests of EmailServiceImpl against a local mail server that refuses one address. They
 * cover direct sending of a template message, buffered sending through a timer with retries, and
 * the in-app notice left when a recipient is refused. A default account pointing at that server is
 * saved once for all tests, and it copies every message to COPY. Mailboxes are purged before each
 * test so received-message counts start at zero. Audits written by the service are read back by
 * subject to check what was recorded.
 */
package com.valdador.pwfl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.database.notifications.Notification;
import com.valdador.pwfl.administration.email.EmailAttachment;
import com.valdador.pwfl.administration.email.EmailInfo;
import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;
import com.valdador.pwfl.administration.email.configuration.EmailRecipientType;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.test.MailTestData;
import com.valdador.pwfl.test.RefusingGreenMail;
import com.valdador.pwfl.test.TestContext;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.mail.Message;
import javax.mail.SendFailedException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EmailServiceImplTest {

    /**
     * Eight-character random suffix that makes addresses, subjects and account names unique and
     * lets the teardown delete this run's audits.
     */
    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);
    /**
     * The server refuses mail for this address, which drives the retry test and the notice test.
     */
    private static final String REFUSED = "refused-" + RUN + "@localhost";
    private static final String COPY = "copy-" + RUN + "@localhost";

    private static RefusingGreenMail server;
    private static EmailConfiguration defaultAccount;
    private static EmailServiceImpl emailService;

    @BeforeAll
    static void start() throws Exception {
        // The test context starts first, then the server, whose port the saved account records.
        TestContext.start();
        server = new RefusingGreenMail(REFUSED);
        server.start();
        // Default account with the From display name Workflow Office and a Cc copy to COPY on
        // every send.
        defaultAccount = MailTestData.saveAccount("default " + RUN, server.port(), account -> {
            account.setDefaultConfiguration(true);
            account.setSourceAddress("Workflow Office");
            account.setSendCopy(true);
            account.setSendCopyRecipients(COPY);
            account.setSendCopyRecipientsType(EmailRecipientType.COPY);
        });
        emailService = SpringContext.getBean(EmailServiceImpl.class);
    }

    @AfterAll
    static void stop() {
        MailTestData.deleteAccount(defaultAccount);
        MailTestData.deleteAudits(RUN);
        server.stop();
    }

    @BeforeEach
    void emptyMailboxes() throws Exception {
        server.purgeEmailFromAllMailboxes();
    }

    @Test
    void sendsTemplateToAllRecipientsWithAttachmentAndAccountCopyAndAuditsIt() throws Exception {
        File template = File.createTempFile("template", ".html");
        File attachment = File.createTempFile("attachment", ".txt");
        try {
            // Placeholders sit between @ signs, and each one is replaced by the param of the same
            // name in both the body and the subject.
            Files.write(template.toPath(), "<p>Dear @customerName@, order @orderNo@ is ready. Total: @total@</p>".getBytes(StandardCharsets.UTF_8));
            Files.write(attachment.toPath(), "invoice lines".getBytes(StandardCharsets.UTF_8));
            String to = "to-" + RUN + "@localhost";
            String cc = "cc-" + RUN + "@localhost";
            String bcc = "bcc-" + RUN + "@localhost";

            // send without an account argument goes through the default account.
            emailService.send(EmailMessage.builder()
                    .recipient(to).copyRecipient(cc).hiddenCopyRecipient(bcc)
                    .subject("Order @orderNo@ " + RUN)
                    .template(template)
                    .param("customerName", "Anna").param("orderNo", "42").param("total", "$12.50")
                    .isHtml(true)
                    .attachment(new EmailAttachment(attachment, "invoice.txt", false))
                    .build());

            // one copy for each of To, Cc, Bcc and the account's copy recipient (in Cc)
            assertEquals(4, server.getReceivedMessages().length);
            for (String address : Arrays.asList(to, cc, bcc, COPY)) {
                assertEquals(1, server.inbox(address).size(), address);
            }
            // Read from the Bcc inbox: To and Cc headers list cc followed by the account copy, and
            // no Bcc header appears.
            MimeMessage received = server.inbox(bcc).get(0);
            assertEquals("Order 42 " + RUN, received.getSubject());
            // The From display name is the account's source address value.
            assertArrayEquals(new InternetAddress[]{new InternetAddress("sender@localhost", "Workflow Office")}, received.getFrom());
            assertArrayEquals(InternetAddress.parse(to), received.getRecipients(Message.RecipientType.TO));
            assertArrayEquals(InternetAddress.parse(cc + "," + COPY), received.getRecipients(Message.RecipientType.CC));
            assertNull(received.getRecipients(Message.RecipientType.BCC));
            // The HTML body comes first and the attachment second, under the name given to
            // EmailAttachment rather than the temporary file's name.
            MimeMultipart parts = (MimeMultipart) received.getContent();
            assertEquals(2, parts.getCount());
            assertTrue(parts.getBodyPart(0).isMimeType("text/html"));
            assertEquals("<p>Dear Anna, order 42 is ready. Total: $12.50</p>", parts.getBodyPart(0).getContent());
            assertEquals("invoice.txt", parts.getBodyPart(1).getFileName());
            assertEquals("invoice lines", IOUtils.toString(parts.getBodyPart(1).getInputStream(), StandardCharsets.UTF_8));
            // not a temporary attachment: kept
            assertTrue(attachment.exists());

            // One audit per send, recording the recipient lists as bracketed text, the account id,
            // and buffer false for direct sending.
            List<Audit> audits = MailTestData.audits("MAIL_SEND_SUBJECT", "Order 42 " + RUN);
            assertEquals(1, audits.size());
            assertTrue(audits.get(0).isSuccess());
            assertEquals("[" + to + "]", audits.get(0).getParams().get("MAIL_SEND_RECIPIENTS"));
            assertEquals("[" + cc + ", " + COPY + "]", audits.get(0).getParams().get("MAIL_SEND_COPIES"));
            assertEquals("[" + bcc + "]", audits.get(0).getParams().get("MAIL_SEND_BLIND_COPIES"));
            assertEquals(defaultAccount.getId().toString(), audits.get(0).getParams().get("MAIL_SEND_EMAIL_CONFIG_ID"));
            assertEquals("false", audits.get(0).getParams().get("MAIL_SEND_BUFFER"));
        } finally {
            template.delete();
            attachment.delete();
        }
    }

    @Test
    void bufferedAccountSendsItsBufferInOneRunAndRetriesARefusedMessageUpToMaxAttempts() throws Exception {
        // Buffered account with a timer period of 600, at most 2 attempts, and a retry delay of
        // 100.
        EmailConfiguration buffered = MailTestData.saveAccount("buffered " + RUN, server.port(), account -> {
            account.setBufferedSender(true);
            account.setPeriod(600);
            account.setMaxAttempts(2);
            account.setTryAfter(100);
        });
        String first = "first-" + RUN + "@localhost";
        String second = "second-" + RUN + "@localhost";
        try {
            // as at system start: the timer's first run finds the buffer empty
            emailService.startTimer(buffered);
            // Sends to the buffered account are only queued, so nothing has arrived yet.
            for (String address : Arrays.asList(first, second, REFUSED)) {
                emailService.send(EmailMessage.builder().recipient(address).subject("Buffered " + address)
                        .content("text").build(), buffered);
            }
            assertEquals(0, server.getReceivedMessages().length);

            // A later timer run delivers both good messages, each audited as buffered on attempt
            // 1.
            assertEquals(1, server.awaitInbox(first, 1).size());
            assertEquals(1, server.awaitInbox(second, 1).size());
            for (String address : Arrays.asList(first, second)) {
                List<Audit> audits = MailTestData.awaitAudits("MAIL_SEND_SUBJECT", "Buffered " + address, 1);
                assertEquals(1, audits.size());
                assertTrue(audits.get(0).isSuccess());
                assertEquals(Arrays.asList("true", "1"), Arrays.asList(audits.get(0).getParams().get("MAIL_SEND_BUFFER"),
                        audits.get(0).getParams().get("MAIL_SEND_ATTEMPT")));
            }

            // the refused message: tried in two runs, then dropped
            MailTestData.awaitAudits("MAIL_SEND_SUBJECT", "Buffered " + REFUSED, 2);
            Thread.sleep(3 * 600);
            List<Audit> refused = MailTestData.audits("MAIL_SEND_SUBJECT", "Buffered " + REFUSED);
            // Attempts 1 and 2 each record a maximum of 2, and no third attempt follows.
            assertEquals(Arrays.asList("1", "2"), MailTestData.values(refused, "MAIL_SEND_ATTEMPT"));
            assertEquals(Arrays.asList("2", "2"), MailTestData.values(refused, "MAIL_SEND_MAX_ATTEMPT"));
            assertTrue(refused.stream().noneMatch(Audit::isSuccess));
        } finally {
            // Stops the timer before deleting the account it reads.
            emailService.stopTimer(buffered);
            MailTestData.deleteAccount(buffered);
        }
    }

    @Test
    void refusedAddressLeavesItsUserAnInAppNotice() throws Exception {
        // User whose e-mail is the refused address, with language en, the language the asserted
        // notice text is in.
        User user = new User();
        user.setUserName("mail-" + RUN);
        user.setEmail(REFUSED);
        user.getSettings().put("language", "en");
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> session.save(user));
        try {
            EmailMessage message = EmailMessage.builder().recipient(REFUSED).subject("Notice " + RUN).content("text")
                    .emailInfo(EmailInfo.builder().processInstanceName("Invoice 7").build())
                    .build();

            // Direct sending rethrows the refusal, yet leaves a failed audit and a notice behind.
            assertThrows(SendFailedException.class, () -> emailService.send(message));

            assertEquals(0, server.getReceivedMessages().length);
            @SuppressWarnings("unchecked")
            List<Notification> notices = TransactionWrapper.get().doInHibernateTransaction(
                    (TransactionWrapper.HibernateCallable<List<Notification>>) session -> session
                            .createQuery("from Notification n where n.receiver = :receiver").setString("receiver", user.getUserName()).list());
            assertEquals(1, notices.size());
            assertEquals("System", notices.get(0).getSender());
            // The notice names the process instance taken from EmailInfo.
            assertEquals("Error while sending the e-mail notification of process Invoice 7", notices.get(0).getMessage());
            assertTrue(notices.get(0).isFailure());
            assertEquals(Collections.singletonList(false),
                    MailTestData.audits("MAIL_SEND_SUBJECT", "Notice " + RUN).stream().map(Audit::isSuccess).collect(java.util.stream.Collectors.toList()));
        } finally {
            // Notices are deleted before the user they are addressed to.
            TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
                session.createQuery("delete from Notification n where n.receiver = :receiver")
                        .setString("receiver", user.getUserName()).executeUpdate();
                session.delete(session.get(User.class, user.getObjectId()));
            });
        }
    }
}
