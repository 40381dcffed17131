/*
 * Queues outgoing MIME messages in the shared MailBuffer and sends them in batches from a
 * background timer. The send overloads wrap each message in a BufferedMessage that carries retry
 * limits from system properties and, optionally, process and activity identifiers. After start,
 * the timer repeatedly takes the messages that are due and sends them in one call. It then writes
 * one audit record per message and returns failed messages to the buffer for a later try. The
 * enabled flag and the period are read once, when the singleton is built, and the sender exists
 * only when buffering is enabled.
 */
package com.talrarex.email.buffer;

import com.talrarex.email.AuditEmail;
import com.talrarex.email.DefaultMailSession;
import com.talrarex.email.override.JavaMailSender;
import com.talrarex.email.override.JavaMailSenderImpl;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mail.MailException;
import org.springframework.mail.MailSendException;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.util.Assert;

@Deprecated
public class BufferedMailSender {

    private static final Logger logger = LoggerFactory.getLogger(BufferedMailSender.class);

    /**
     * Created eagerly in the static initializer, so the configuration is read once, when the class
     * loads.
     */
    private static final BufferedMailSender instance;

    /**
     * Created only when buffering is enabled and null otherwise, so createMimeMessage and
     * flushBuffer need buffering on.
     */
    private JavaMailSender sender;

    /**
     * Used as the fixed-rate timer period; Timer rejects a value that is not above zero, so start
     * fails unless it is positive.
     */
    private final long period; // in millis

    /**
     * Set by start so that a second call fails its state check instead of scheduling another
     * timer.
     */
    private boolean initialized;

    private boolean enabled;

    static {
        instance = new BufferedMailSender();
    }

    private BufferedMailSender() {
        this.enabled = SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_BUFFERED_ENABLED);
        this.period = SystemProperties.getLong(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_BUFFERED_PERIOD);

        if (enabled) {
            this.sender = createSender();
        }
    }

    private static JavaMailSender createSender() {
        JavaMailSenderImpl sender = new JavaMailSenderImpl();
        Session session = DefaultMailSession.get();
        sender.setDefaultEncoding("UTF-8");
        sender.setSession(session);
        return sender;
    }

    public static BufferedMailSender getInstance() {
        return instance;
    }

    public boolean enabled() {
        return enabled;
    }

    /**
     * Call at most once, and only when enabled; a failed check throws IllegalStateException. The
     * first flush runs immediately (delay 0) and then every period milliseconds on a named,
     * non-daemon timer thread, which the caller receives so it can cancel it.
     */
    public synchronized Timer start() {
        Assert.state(enabled, "Not enabled");
        Assert.state(!initialized, "Already initialized");

        Timer timer = new Timer(getClass().getSimpleName() + " " + "Background Thread");
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Everything is caught and logged because an exception escaping a TimerTask
                // cancels its Timer, which would stop all later flushes.
                try {
                    flushBuffer();
                } catch (Error e) {
                    logger.error("Flushing mail buffer threw error:", e);
                } catch (Exception e) {
                    logger.error("Flushing mail buffer threw exception:", e);
                }
            };
        }, 0L, period);

        initialized = true;
        return timer;
    }

    /**
     * Runs on the timer thread. getMessages has already removed the returned messages from the
     * buffer and counted an attempt on each, so a message not handed back to addMessages here is
     * gone.
     */
    private void flushBuffer() throws javax.mail.MessagingException {
        logger.info("Flushing e-mail messages buffer...");

        List<BufferedMessage> messages = MailBuffer.getInstance().getMessages();

        // Nothing is due: either the buffer is empty or its messages are still waiting out their
        // retry delay.
        if (messages.isEmpty()) {
            logger.info("No messages to send right now");
            return;
        }

        // mimeMessages and bufferedMessages keep the same order as messages; bufferedMessages is
        // the working list for auditing.
        MimeMessage[] mimeMessages = new MimeMessage[messages.size()];
        List<BufferedMessage> bufferedMessages = new ArrayList<BufferedMessage>();
        for (int i = 0; i < mimeMessages.length; i++) {
            BufferedMessage message = messages.get(i);
            logger.info("Sending message [{}]", message);
            mimeMessages[i] = message.getMessage();
            bufferedMessages.add(message);
        }

        try {
            logger.info("Sending [{}] e-mail messages in one go...", mimeMessages.length);
            // One call sends the whole batch, so any failure arrives through the exceptions below
            // rather than per message here.
            sender.send(mimeMessages);
            createMailAudit(bufferedMessages, true, "");
            logger.info("All messages [{}] were sent successfully", mimeMessages.length);
        } catch (MailSendException e) {
            // Only the messages named in the exception's failure map are retried; each key is
            // traced back to its BufferedMessage through a map keyed by the batch's MimeMessage
            // objects.
            Map<Object, Exception> failedMessages = e.getFailedMessages();
            Map<MimeMessage, BufferedMessage> map = mimeMessageMapping(messages);

            List<BufferedMessage> failed = new ArrayList<BufferedMessage>();
            for (Object failedMessage : failedMessages.keySet()) {
                BufferedMessage bufferedMessage = map.get(failedMessage);
                logger.error("Failed to sent e-mail message {}", bufferedMessage, e);
                failed.add(bufferedMessage);
            }
            // Re-adding drops any message whose attempts are used up; with maxAttempts 3, a
            // message that fails for the third time is not buffered again.
            MailBuffer.getInstance().addMessages(failed);
            createMailAudit(failed, false, e.getMessage());
            // What remains after removing the failures is the part of the batch that went out,
            // which is audited as successful.
            bufferedMessages.removeAll(failed);
            createMailAudit(bufferedMessages, true, "");
        } catch (MailException e) {
            // Any other mail exception gives no per-message detail, so the whole batch goes back
            // to the buffer and is audited as failed.
            logger.error("General mail exception occurred. Returning all mail messages to buffer", e);
            MailBuffer.getInstance().addMessages(messages);
            createMailAudit(bufferedMessages, false, e.getMessage());
        }
    }

    /**
     * Writes one audit record per message, all stamped with the same start time taken before the
     * loop. A MessagingException while reading a message's recipients or subject is logged and
     * skips only that record.
     */
    private void createMailAudit(List<BufferedMessage> bufferedMessages, Boolean success, String errorMsg)
    {
        Date started = new Date();
        for (BufferedMessage bm : bufferedMessages)
        {
            try
            {
                AuditEmail auditEmail = new AuditEmail();
                auditEmail.setProcessId(bm.getProcessDefId());
                auditEmail.setProcessInstanceId(bm.getProcessInstanceId());
                auditEmail.setProcessInstanceName(bm.getProcessInstanceName());
                auditEmail.setActivityId(bm.getActivityId());
                auditEmail.setActivityInstanceId(bm.getActivityInstanceId());
                // Every recipient address joined with commas and no spaces.
                String recipients = Arrays.asList(bm.getMessage().getAllRecipients())
                	.stream()
                	.map(adr -> adr.toString())
                	.collect(Collectors.joining(","));
                auditEmail.logAudit(started, success, recipients, bm.getMessage().getSubject(), errorMsg);
            }
            catch (MessagingException e)
            {
                logger.error("Create mail audit error: ", e);
            } 
        }
    }

    /**
     * Built by the configured sender so that it uses that sender's session; needs buffering
     * enabled.
     */
    public MimeMessage createMimeMessage() {
        return sender.createMimeMessage();
    }

    public void send(MimeMessageHelper mimeMessage) {
        send(mimeMessage.getMimeMessage());
    }
    
    public void send(MimeMessageHelper mimeMessage, String processDefId, String processInstanceId, String processInstanceName, String activityId, String activityInstanceId) {
        send(mimeMessage.getMimeMessage(), processDefId, processInstanceId, processInstanceName, activityId, activityInstanceId);
    }

    /**
     * The retry delay and attempt limit are read on every call, so changed values apply to
     * messages buffered afterwards; BufferedMessage rejects values that are not above zero.
     */
    private BufferedMessage createBufferedMessage(MimeMessage mimeMessage) {
        int resentTime = SystemProperties.getLong(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_BUFFERED_TRYAFTER).intValue();
        int maxAttempts = SystemProperties.getLong(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_BUFFERED_MAXATTEMPTS).intValue();
        return new BufferedMessage(mimeMessage, maxAttempts, resentTime);
    }

    /**
     * Only queues the message; nothing is sent before the next timer flush, and no audit
     * identifiers are attached.
     */
    public void send(MimeMessage mimeMessage) {
        BufferedMessage mail = createBufferedMessage(mimeMessage);
        MailBuffer.getInstance().addMessage(mail);
    }
    
    /**
     * Like the plain overload, but tags the message with process and activity identifiers that
     * later appear in its audit records.
     */
    public void send(MimeMessage mimeMessage, String processDefId, String processInstanceId, String processInstanceName, String activityId, String activityInstanceId) {
        BufferedMessage mail = createBufferedMessage(mimeMessage);
        mail.setProcessDefId(processDefId);
        mail.setProcessInstanceId(processInstanceId);
        mail.setProcessInstanceName(processInstanceName);
        mail.setProcessInstanceName(processInstanceName);
        mail.setActivityId(activityId);
        mail.setActivityInstanceId(activityInstanceId);
        MailBuffer.getInstance().addMessage(mail);
    }

    /**
     * Built from the whole batch so that each failed MimeMessage in the exception can be matched
     * to its BufferedMessage.
     */
    private Map<MimeMessage, BufferedMessage> mimeMessageMapping(List<BufferedMessage> messages) {
        Map<MimeMessage, BufferedMessage> map = new HashMap<MimeMessage, BufferedMessage>();
        for (BufferedMessage message : messages) {
            map.put(message.getMessage(), message);
        }
        return map;
    }
}
