/*
 * Sends email through JavaMail, either straight away or through a per-configuration buffer that a
 * java.util.Timer flushes on a fixed period. Every public send overload ends in the private
 * send(MimeMessageWrapper), which adds the configured copy recipients and then either calls
 * Transport.send or queues a BufferedEmailMessage. The EmailMessage path first builds the
 * MimeMessage in createMimeMessage, which substitutes parameters and adds attachments. Buffering
 * applies only after startTimer has been called for a configuration, because
 * canEmailConfigurationSendBuffered checks for a running timer. Each outcome is audited through
 * createAudit, and temporary attachment files are deleted once a message is sent or dropped.
 */
package com.valdador.pwfl;

import com.google.common.collect.ImmutableMap;
import com.talrarex.database.notifications.Notification;
import com.talrarex.email.override.JavaMailSenderImpl;
import com.talrarex.util.notifications.NotificationManager;
import com.talrarex.util.notifications.NotificationReceiver;
import com.talrarex.util.notifications.NotificationReceiverType;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.email.EmailAttachment;
import com.valdador.pwfl.administration.email.EmailInfo;
import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.email.EmailService;
import com.valdador.pwfl.administration.email.configuration.EmailAuthenticationMethod;
import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;
import com.valdador.pwfl.administration.email.configuration.EmailConfigurationService;
import com.valdador.pwfl.administration.email.configuration.EmailRecipientType;
import com.valdador.pwfl.administration.email.oauth.OAuth2Service;
import com.valdador.pwfl.administration.email.oauth.connection.OAuth2Connection;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.administration.user.security.exception.EmailConfigurationException;
import com.valdador.pwfl.audit.AuditWrapper;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.logging.LoggerOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.MailException;
import org.springframework.mail.MailSendException;
import org.springframework.stereotype.Service;

@Service
@Provides(EmailService.class)
public class EmailServiceImpl implements EmailService {

    /**
     * Also serves as the debug sink for sessions built with debugging on, through
     * LoggerOutputStream in getSession.
     */
    private static final Logger log = LoggerFactory.getLogger(EmailServiceImpl.class);

    @Autowired
    private OAuth2Service oAuth2Service;
    @Autowired
    private EmailConfigurationService emailConfigurationService;
    @Autowired
    private MessageHelperBean messageHelper;
    @Autowired
    private UserFinder userFinder;
    @Autowired
    private UserSettingsService userSettingsService;

    /**
     * Maps a configuration id to its running flush timer. An entry here is what turns buffering on
     * for that configuration. It is changed only inside the synchronized timer methods.
     */
    private final Map<Long, Timer> timers = new HashMap<>();
    /**
     * Holds the messages waiting to be sent for each configuration id. Every read and write is
     * done inside synchronized (messages), so timer threads and caller threads do not interleave
     * changes to a list.
     */
    private final Map<Long, List<BufferedEmailMessage>> messages = new HashMap<>();

    /**
     * Calls stopTimer first, so an earlier timer for the same id is cancelled and its ready
     * messages are flushed before the new timer replaces it. The delay of 0 makes the first flush
     * run at once. After that it runs every getPeriod() milliseconds: a period of 60000 flushes
     * once a minute.
     */
    public synchronized void startTimer(EmailConfiguration emailConfiguration) {
        stopTimer(emailConfiguration);
        Timer timer = new Timer("Email timer - " + emailConfiguration.getId());
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Errors are caught as well as exceptions because a java.util.Timer thread that
                // gets an uncaught throwable ends, and that would stop all later flushes for this
                // configuration.
                try {
                    sendMessagesFromBuffer(emailConfiguration.getId());
                } catch (Error | Exception e) {
                    log.error("Bład podczas próby wysłania wiadomości z bufora dla konfiguracji o id: " + emailConfiguration.getId(), e);
                }
            }
        }, 0, emailConfiguration.getPeriod());
        timers.put(emailConfiguration.getId(), timer);
    }

    /**
     * Does nothing when no timer is registered. The entry is removed before the final flush, so
     * sends made from now on go out directly. The flush runs on the caller's thread and covers
     * only the messages whose retry time has come. A RuntimeException from building the session
     * reaches the caller.
     */
    public synchronized void stopTimer(EmailConfiguration emailConfiguration) {
        Timer oldTimer = timers.get(emailConfiguration.getId());
        if (oldTimer != null) {
            oldTimer.cancel();
            timers.remove(emailConfiguration.getId());
            sendMessagesFromBuffer(emailConfiguration.getId());
        }
    }

    /**
     * Cancels every timer without flushing, so messages still in the buffer stay in the messages
     * map.
     */
    public synchronized void stopAllTimers() {
        timers.values().forEach(Timer::cancel);
        timers.clear();
    }

    /**
     * Looks up the default configuration on each call, so a change to the default takes effect on
     * the next send.
     */
    public void send(MimeMessage mimeMessage) throws MessagingException {
        EmailConfiguration emailConfiguration = emailConfigurationService.getDefaultConfiguration();
        send(mimeMessage, emailConfiguration);
    }

    public void send(MimeMessage mimeMessage, EmailInfo emailInfo) throws MessagingException {
        EmailConfiguration emailConfiguration = emailConfigurationService.getDefaultConfiguration();
        send(mimeMessage, emailConfiguration, emailInfo);
    }

    public void send(MimeMessage mimeMessage, EmailConfiguration emailConfiguration) throws MessagingException {
        send(mimeMessage, emailConfiguration, null);
    }

    public void send(MimeMessage mimeMessage, EmailConfiguration emailConfiguration, EmailInfo emailInfo) throws MessagingException {
        send(mimeMessage, emailConfiguration, emailInfo, false);
    }

    /**
     * The wrapper built here has no attachments, so clearTempAttachments deletes nothing for
     * messages sent through this path.
     */
    public void send(MimeMessage mimeMessage, EmailConfiguration emailConfiguration, EmailInfo emailInfo, boolean test) throws MessagingException {
        MimeMessageWrapper mimeMessageWrapper = MimeMessageWrapper.builder()
                .message(mimeMessage)
                .emailConfiguration(emailConfiguration)
                .emailInfo(emailInfo)
                .test(test)
                .build();

        send(mimeMessageWrapper);
    }

    public void send(EmailMessage emailMessage) throws MessagingException {
        EmailConfiguration emailConfiguration = emailConfigurationService.getDefaultConfiguration();
        send(emailMessage, emailConfiguration);
    }

    @Override
    public void send(EmailMessage emailMessage, EmailConfiguration emailConfiguration) throws MessagingException {
        // createMimeMessage wraps I/O and messaging errors in a RuntimeException, so a bad
        // template or address list surfaces unchecked and not as the declared MessagingException.
        MimeMessage mimeMessage = createMimeMessage(emailMessage, emailConfiguration);

        // The attachments are carried in the wrapper so their temporary files can be deleted after
        // the send or after the message is dropped.
        MimeMessageWrapper mimeMessageWrapper = MimeMessageWrapper.builder()
                .message(mimeMessage)
                .emailConfiguration(emailConfiguration)
                .emailInfo(emailMessage.getEmailInfo())
                .test(emailMessage.isTest())
                .attachments(emailMessage.getAttachments())
                .build();

        send(mimeMessageWrapper);
    }

    private void send(MimeMessageWrapper mimeMessageWrapper) throws MessagingException {
        // Copy recipients are added to the message itself, before the path is chosen, so direct
        // and buffered sends both include them. MimeMessage.addRecipients appends, so passing the
        // same MimeMessage to send twice adds the copies twice.
        addCopyRecipients(mimeMessageWrapper);

        try {
            // Test messages always bypass the buffer. A message is also sent directly when its
            // configuration cannot buffer or has no running timer.
            if (mimeMessageWrapper.isTest() || !canEmailConfigurationSendBuffered(mimeMessageWrapper.getEmailConfiguration())) {
                log.info("Wysyłanie wiadomości: " + mimeMessageWrapper);
                // Transport.send uses the Session that the MimeMessage was created with. For the
                // raw MimeMessage overloads, the configuration passed in therefore affects only
                // copies, buffering and the audit, not the connection.
                Transport.send(mimeMessageWrapper.getMessage());
                createAudit(mimeMessageWrapper, true);
                clearTempAttachments(mimeMessageWrapper);
            } else {
                EmailConfiguration emailConfiguration = mimeMessageWrapper.getEmailConfiguration();
                log.info("Dodawanie wiadomości do bufora: " + mimeMessageWrapper);
                // The retry limit and retry delay are copied from the configuration. No audit is
                // written here; the flush writes it once the outcome is known.
                BufferedEmailMessage bufferedEmailMessage = new BufferedEmailMessage(mimeMessageWrapper,
                        emailConfiguration.getMaxAttempts(), emailConfiguration.getTryAfter());
                addMessageToBuffer(bufferedEmailMessage);
            }
        } catch (final MessagingException e) {
            log.error("Błąd podczas wysyłania wiadomości:\n" + mimeMessageWrapper);
            // The failure is audited before the exception is rethrown. Temporary attachments are
            // kept on this path.
            createAudit(mimeMessageWrapper, false);
            // Only SendFailedException carries per-address results. Either array may be null, and
            // addresses that were sent successfully are not included in the list.
            if (e instanceof SendFailedException) {
                List<Address> emailList = new ArrayList<>();
                Address[] invalidAddresses = ((SendFailedException) e).getInvalidAddresses();
                Address[] validUnsentAddresses = ((SendFailedException) e).getValidUnsentAddresses();
                if (invalidAddresses != null) {
                    emailList.addAll(Arrays.asList(invalidAddresses));
                }
                if (validUnsentAddresses != null) {
                    emailList.addAll(Arrays.asList(validUnsentAddresses));
                }
                String processInstanceName = mimeMessageWrapper.getEmailInfo() != null
                        ? mimeMessageWrapper.getEmailInfo().getProcessInstanceName() : null;
                notifyUserAboutFailedEmailSend(processInstanceName, emailList);
            }
            throw e;
        }
    }

    /**
     * One Notification object is reused for every address, and its message is overwritten with
     * text in each user's locale before it is added for that user. Addresses that match no user
     * are skipped without notice.
     */
    private void notifyUserAboutFailedEmailSend(String processInstanceName, List<Address> addresses) {
        Notification notification = new Notification();
        notification.setFailure(true);
        notification.setSender("System");

        for (final Address address : addresses) {
            Optional<User> user = userFinder.findByEmail(address.toString());
            if (user.isPresent()) {
                String username = user.get().getUserName();
                notification.setMessage(messageHelper.getMessage("Blad_przy_wysylaniu_powiadomienia_mailowego_z_procesu",
                        userSettingsService.getUserLocale(username), new Object[]{processInstanceName}));

                NotificationReceiver receiver = new NotificationReceiver(NotificationReceiverType.USER, username);
                NotificationManager.add(notification, receiver);
            }
        }
    }

    private void addCopyRecipients(MimeMessageWrapper mimeMessageWrapper) {
        EmailConfiguration emailConfiguration = mimeMessageWrapper.getEmailConfiguration();
        // A null sendCopy flag counts as false.
        if (emailConfiguration.getSendCopy() != null && emailConfiguration.getSendCopy()) {
            String sendCopyRecipientsString = emailConfiguration.getSendCopyRecipients();
            if (StringUtils.isBlank(sendCopyRecipientsString)) {
                return;
            }

            List<String> copyRecipients = Arrays.asList(sendCopyRecipientsString.split(";", -1));
            MimeMessage mimeMessage = mimeMessageWrapper.getMessage();
            try {
                EmailRecipientType copyRecipientsType = emailConfiguration.getSendCopyRecipientsType();
                addRecipients(copyRecipients, getRecipientType(copyRecipientsType), mimeMessage);
            } catch (MessagingException e) {
                // The error is logged and not thrown, so the message is still sent without the
                // copy recipients.
                log.error(messageHelper.getMessage("Blad_podczas_dodawania_odbiorcow"), e);
            }
        }
    }

    /**
     * A null type throws NullPointerException in the switch before the default branch is reached.
     */
    private Message.RecipientType getRecipientType(EmailRecipientType emailRecipientType) {
        switch (emailRecipientType) {
            case TO:
                return Message.RecipientType.TO;
            case COPY:
                return Message.RecipientType.CC;
            case BLIND_COPY:
                return Message.RecipientType.BCC;
            default:
                throw new IllegalArgumentException(messageHelper.getMessage("Nieobslugiwany_typ_odbiorcy"));
        }
    }

    /**
     * Buffering requires a configuration with an id, the buffered-sender flag set and a timer
     * registered under that id.
     */
    private boolean canEmailConfigurationSendBuffered(EmailConfiguration emailConfiguration) {
        if (emailConfiguration == null || emailConfiguration.getId() == null || !emailConfiguration.getBufferedSender()) {
            return false;
        }

        return timers.get(emailConfiguration.getId()) != null;
    }

    /**
     * Wysyła wszystkie wiadomości z bufora. Wysłane wiadomości usuwane są z bufora,
     * wiadomości, które wyrzuciły błąd pozostają nadal w buforze z zaktualizowaną datą próby wysłania oraz
     * licznikiem powtórzeń. Po przekroczeniu limitu powtórzeń wiadomość zostaje usunięta z bufora.
     *
     * @param configurationId id konfiguracji, dla której wysyłane są wiadomości
     */
    private void sendMessagesFromBuffer(Long configurationId) {
        // The configuration is loaded again by id on each flush, so changes made after startTimer
        // are used for the connection and for the log text.
        EmailConfiguration emailConfiguration = emailConfigurationService.get(configurationId, "oauth2Connection");
        // Taking the messages removes them from the buffer and marks a new attempt on each of
        // them. Every failure path below therefore has to put the messages back, or they are lost.
        List<BufferedEmailMessage> bufferedMessages = getMessagesForConfiguration(configurationId);
        if (bufferedMessages.isEmpty()) {
            log.info("Brak wiadomości do wysłania - " + getBufferConfigInfo(emailConfiguration));
            return;
        }

        JavaMailSenderImpl sender = new JavaMailSenderImpl();
        try {
            // A RuntimeException from building the session, such as the
            // EmailConfigurationException for a missing user, returns all messages to the buffer
            // and audits them as failed. It is then rethrown to the timer task, which logs it. The
            // attempt count has already moved on, so repeated failures end in the limit check in
            // addMessageToBuffer.
            sender.setSession(getSession(emailConfiguration));
        } catch (RuntimeException e) {
            addMessagesToBuffer(bufferedMessages);
            bufferedMessages.forEach(msg -> createAudit(msg, false));
            throw e;
        }
        sender.setDefaultEncoding(StandardCharsets.UTF_8.name());

        try {
            log.info("Wysyłanie wiadomości z bufora - " + getBufferConfigInfo(emailConfiguration));
            StringBuilder builder = new StringBuilder();
            builder.append("Wiadomości do wysłania: ");
            // peek builds the log text while the array is collected, and the array keeps the order
            // of bufferedMessages.
            MimeMessage[] mimeMessages = bufferedMessages.stream()
                    .peek(m -> builder.append("\n").append(m))
                    .map(m -> m.getMimeMessageWrapper().getMessage())
                    .toArray(MimeMessage[]::new);
            log.info(builder.toString());
            sender.send(mimeMessages);
            log.info("Wiadomości z bufora zostały wysłane poprawnie");
            bufferedMessages.forEach(bufferedEmailMessage -> {
                createAudit(bufferedEmailMessage, true);
                clearTempAttachments(bufferedEmailMessage.getMimeMessageWrapper());
            });

        } catch (MailSendException e) {
            // The keys of the failed-message map are looked up against the same MimeMessage
            // instances that were sent, which is why the lookup map is keyed by those objects. Any
            // message not listed as failed counts as sent, is audited as a success and has its
            // temporary files removed.
            Map<Object, Exception> failedMessages = e.getFailedMessages();
            Map<MimeMessage, BufferedEmailMessage> map = bufferedMessages.stream().collect(Collectors.toMap(k -> k.getMimeMessageWrapper().getMessage(), v -> v));
            List<BufferedEmailMessage> failed = new ArrayList<>();
            for (Object msg : failedMessages.keySet()) {
                BufferedEmailMessage bufferedMessage = map.get(msg);
                log.error("Błąd podczas wysyłania wiadomości: {}", bufferedMessage, e);
                failed.add(bufferedMessage);
                createAudit(bufferedMessage, false);
            }
            // Failed messages go back through the retry-limit check, so a message that has reached
            // its limit is dropped here.
            addMessagesToBuffer(failed);

            bufferedMessages.stream().filter(m -> !failed.contains(m)).forEach(bufferedEmailMessage -> {
                createAudit(bufferedEmailMessage, true);
                clearTempAttachments(bufferedEmailMessage.getMimeMessageWrapper());
            });
        } catch (MailException e) {
            // Any other MailException gives no per-message result, so every message returns to the
            // buffer and is audited as failed.
            log.error("Wystąpił ogólny błąd wszystkie wiadomości wracają do bufora", e);
            addMessagesToBuffer(bufferedMessages);
            bufferedMessages.forEach(msg -> createAudit(msg, false));
        }
    }

    /**
     * Pobiera wiadomości z bufora dla wybranej konfiguracji. Jeśli jeszcze nie nadszedł czas,
     * aby wysłać wiadomość ponownie, zostaje ona w buforze. Pozostałe wiadomości są oznaczane
     * kolejną próbą wysłania, usuwane z bufora i zwracane w kolekcji.
     *
     * @param configurationId id konfiguracji
     * @return wiadomości do wysłania
     */
    private List<BufferedEmailMessage> getMessagesForConfiguration(Long configurationId) {
        // Returns a new empty list when the configuration has no buffer yet. Messages for which
        // shouldResendNow is false stay in place untouched. Each ready message has notifyAttempt
        // called on it before it is taken out.
        synchronized (messages) {
            if (messages.get(configurationId) == null) {
                return new ArrayList<>();
            }

            List<BufferedEmailMessage> bufferedEmailMessages = messages.get(configurationId);
            List<BufferedEmailMessage> messagesToSend = new ArrayList<>();
            for (BufferedEmailMessage bufferedEmailMessage : bufferedEmailMessages) {
                if (bufferedEmailMessage.shouldResendNow()) {
                    bufferedEmailMessage.notifyAttempt();
                    messagesToSend.add(bufferedEmailMessage);
                } else {
                    log.info("Wiadomość nie jest jeszcze gotowa do wysłania: " + bufferedEmailMessage);
                }
            }
            // Removal happens after the loop, because removing from the list while iterating over
            // it would throw ConcurrentModificationException.
            bufferedEmailMessages.removeAll(messagesToSend);

            return messagesToSend;
        }
    }

    /**
     * Dodaje wiadomość do bufora. Jeśli wiadomość osiągnęła limit powtórzeń, nie jest dodawana,
     * a jej tymczasowe załączniki są usuwane.
     *
     * @param bufferedEmailMessage wiadomość dodawana do bufora
     */
    private void addMessageToBuffer(BufferedEmailMessage bufferedEmailMessage) {
        synchronized (messages) {
            Long configurationId = bufferedEmailMessage.getMimeMessageWrapper().getEmailConfiguration().getId();
            // computeIfAbsent makes sure a list exists, even when the message then turns out to be
            // dropped.
            messages.computeIfAbsent(configurationId, k -> new ArrayList<>());
            List<BufferedEmailMessage> bufferedEmailMessages = messages.get(configurationId);
            // A message is dropped once its attempt count reaches the limit. With a maximum of 3,
            // a message at attempt 3 is dropped and its temporary files deleted, while one at
            // attempt 2 is queued again.
            if (bufferedEmailMessage.getAttempt() >= bufferedEmailMessage.getMaxAttempts()) {
                log.info("Przekroczono limit powtórzeń dla wiadomości i nie zostanie ona wysłana:  " + bufferedEmailMessage);
                clearTempAttachments(bufferedEmailMessage.getMimeMessageWrapper());
            } else {
                bufferedEmailMessages.add(bufferedEmailMessage);
            }
        }
    }

    /**
     * Dodaje wiadomości do bufora. Wiadomości, które osiągnęły limit powtórzeń, nie są dodawane.
     *
     * @param bufferedEmailMessages wiadomości dodawane do bufora
     */
    private void addMessagesToBuffer(List<BufferedEmailMessage> bufferedEmailMessages) {
        // Each message goes through addMessageToBuffer, so every one gets the retry-limit check
        // and its own lock.
        bufferedEmailMessages.forEach(this::addMessageToBuffer);
    }

    private MimeMessage createMimeMessage(EmailMessage emailMessage, EmailConfiguration emailConfiguration) {
        try {
            log.info("Generowanie wiadomości mime: " + emailMessage);
            // Content is taken from the template file first, then from the template stream, and
            // only then from the plain content. The stream is read to the end but not closed here,
            // so closing it is up to the caller.
            String content = emailMessage.getContent();
            if (emailMessage.getTemplate() != null) {
                content = FileUtils.readFileToString(emailMessage.getTemplate(), StandardCharsets.UTF_8);
            } else if (emailMessage.getTemplateInputStream() != null) {
                content = IOUtils.toString(emailMessage.getTemplateInputStream(), StandardCharsets.UTF_8);
            }

            // The same parameters are applied to both the subject and the body.
            String subject = replaceParams(emailMessage.getSubject(), emailMessage.getParams());
            content = replaceParams(content, emailMessage.getParams());

            // The message is bound to this configuration's session, so getSession runs here and an
            // OAuth access token is fetched when the message is created.
            MimeMessage mimeMessage = new MimeMessage(getSession(emailConfiguration));
            addRecipients(emailMessage.getRecipients(), Message.RecipientType.TO, mimeMessage);
            addRecipients(emailMessage.getCopyRecipients(), Message.RecipientType.CC, mimeMessage);
            addRecipients(emailMessage.getHiddenCopyRecipients(), Message.RecipientType.BCC, mimeMessage);
            mimeMessage.setSubject(subject, StandardCharsets.UTF_8.name());
            mimeMessage.setSentDate(new Date());
            if (StringUtils.isNotBlank(emailConfiguration.getSourceAddress())) {
                mimeMessage.setFrom(new InternetAddress(emailConfiguration.getEmail(), emailConfiguration.getSourceAddress()));
            }

            if (StringUtils.isBlank(emailConfiguration.getSourceAddress())) {
                mimeMessage.setFrom(new InternetAddress(emailConfiguration.getEmail()));
            }

            // With attachments, the message becomes multipart: the body is the first part,
            // followed by one part per attachment in list order. Without attachments, the content
            // is set on the message itself.
            if (emailMessage.getAttachments() != null && !emailMessage.getAttachments().isEmpty()) {
                Multipart multipart = new MimeMultipart();
                BodyPart messageBodyPart = new MimeBodyPart();
                addContent(messageBodyPart, content, emailMessage.isHtml());
                multipart.addBodyPart(messageBodyPart);
                for (EmailAttachment attachment : emailMessage.getAttachments()) {
                    multipart.addBodyPart(getAttachmentBodyPart(attachment));
                }
                mimeMessage.setContent(multipart);
            } else {
                addContent(mimeMessage, content, emailMessage.isHtml());
            }

            return mimeMessage;
        } catch (MessagingException | IOException e) {
            log.error("Błąd podczas tworzenia wiadomości MIME: " + emailMessage);
            throw new RuntimeException(e);
        }
    }

    private String replaceParams(String value, Map<String, String> params) {
        if (value == null || params == null) {
            return value;
        }
        for (Map.Entry<String, String> param : params.entrySet()) {
            // The key and value are used as literal text, so "$" or "\" in a value is not treated
            // specially. The "@key@" form is replaced first; the bare
            // key is then replaced wherever it still appears.
            value = value.replace("@" + param.getKey() + "@", param.getValue());
            value = value.replace(param.getKey(), param.getValue());
        }
        return value;
    }

    /**
     * HTML content gets an explicit UTF-8 charset. Plain text goes through setText, which sets no
     * charset here.
     */
    private void addContent(Part part, String content, boolean isHtml) throws MessagingException {
        if (isHtml) {
            part.setContent(content, "text/html; charset=" + StandardCharsets.UTF_8);
        } else {
            part.setText(content);
        }
    }

    private BodyPart getAttachmentBodyPart(EmailAttachment attachment) throws MessagingException {
        BodyPart attachmentBodyPart = new MimeBodyPart();
        // FileDataSource reads the file only when the message is written out. This is why
        // temporary files are deleted only after a send or after the message is dropped, and never
        // while it waits in the buffer.
        DataSource source = new FileDataSource(attachment.getFile());
        attachmentBodyPart.setDataHandler(new DataHandler(source));
        // A blank attachment filename falls back to the file's own name.
        attachmentBodyPart.setFileName(StringUtils.isNotBlank(attachment.getFilename())
                ? attachment.getFilename() : attachment.getFile().getName());
        return attachmentBodyPart;
    }

    /**
     * A null list adds nothing. Each entry may hold several comma-separated addresses, which
     * MimeMessage.addRecipients parses.
     */
    private void addRecipients(List<String> recipients, Message.RecipientType recipientType, MimeMessage mimeMessage) throws MessagingException {
        if (recipients == null) {
            return;
        }

        for (String recipient : recipients) {
            mimeMessage.addRecipients(recipientType, recipient);
        }
    }

    @Override
    public Session getSession() {
        EmailConfiguration emailConfiguration = emailConfigurationService.getDefaultConfiguration();
        return getSession(emailConfiguration);
    }

    /**
     * The password depends on the authentication method. OAUTH uses the current access token of
     * the active connection, PASSWORD uses the decrypted stored password, and any other method
     * leaves it null.
     */
    public Session getSession(EmailConfiguration emailConfiguration) {
        String authenticationUser = emailConfiguration.getSmtpUser();
        String authenticationPassword = null;
        switch (emailConfiguration.getEmailAuthenticationMethod()) {
            case OAUTH:
                OAuth2Connection connection = oAuth2Service.getActiveConnection(emailConfiguration.getOauth2Connection());
                authenticationPassword = connection.getAccessToken();
                break;
            case PASSWORD:
                authenticationPassword = emailConfiguration.getDecryptedUserPassword();
                break;
            default:
                break;
        }

        // The user check runs for every authentication method, including NONE, so a configuration
        // with neither an SMTP login nor a mailbox login cannot build a session.
        if (StringUtils.isBlank(authenticationUser)) {
            // Brak loginu SMTP - używany jest login skrzynki pocztowej
            authenticationUser = emailConfiguration.getMailUser();
        }

        if (StringUtils.isBlank(authenticationUser)) {
            throw new EmailConfigurationException("Brakuje użytkownika");
        }

        // A null debug flag counts as false.
        String debug = "false";
        if (emailConfiguration.getDebug() != null) {
            debug = emailConfiguration.getDebug() ? "true" : "false";
        }

        Properties props = new Properties();
        props.put("mail.user", authenticationUser);
        props.put("mail.host", emailConfiguration.getSmtpMailServer());
        props.put("mail.smtp.submitter", emailConfiguration.getEmail());
        props.put("mail.debug", debug);
        props.put("mail.store.protocol", "pop3");
        props.put("mail.transport.protocol", "smtp");
        props.put("mail.smtp.port", emailConfiguration.getSmtpPortNumber());
        props.put("mail.pop.port", "110");

        // A null timeout falls back to 30 * 1000 = 30000 ms. The same value is used for the
        // connection timeout and the read timeout.
        String timeout = String.valueOf(emailConfiguration.getTimeout() != null ? emailConfiguration.getTimeout() : 30 * 1000);
        props.put("mail.smtp.connectiontimeout", timeout);
        props.put("mail.smtp.timeout", timeout);

        // The auth and encryption properties are set only when some authentication method is in
        // use. SSL wraps the SMTP port with no plain fallback, STARTTLS is limited to TLSv1.2, and
        // OAUTH restricts the mechanism to XOAUTH2, so the token is sent as the password.
        if (emailConfiguration.getEmailAuthenticationMethod() != EmailAuthenticationMethod.NONE) {
            props.put("mail.smtp.auth", "true");
            if (emailConfiguration.getUseSSL() != null && emailConfiguration.getUseSSL()) {
                props.put("mail.smtp.socketFactory.port", emailConfiguration.getSmtpPortNumber());
                props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                props.put("mail.smtp.socketFactory.fallback", "false");
            }
            if (emailConfiguration.getUseStartTLS() != null && emailConfiguration.getUseStartTLS()) {
                props.put("mail.smtp.starttls.enable", "true");
                props.put("mail.smtp.ssl.protocols", "TLSv1.2");
            }
            if (emailConfiguration.getEmailAuthenticationMethod() == EmailAuthenticationMethod.OAUTH) {
                props.put("mail.smtp.auth.mechanisms", "XOAUTH2");
            }
        }
        // These copies are effectively final so the anonymous Authenticator can capture them.
        String finalAuthenticationUser = authenticationUser;
        String finalAuthenticationPassword = authenticationPassword;
        // Session.getInstance creates a new session on each call, so every message and flush gets
        // the current credentials and token.
        Session session = Session.getInstance(props,
                new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(finalAuthenticationUser, finalAuthenticationPassword);
                    }
                });
        // Debug output goes to this class's logger and not to standard output.
        if (emailConfiguration.getDebug() != null && emailConfiguration.getDebug()) {
            session.setDebugOut(new PrintStream(new LoggerOutputStream(log)));
            session.setDebug(true);
        }
        return session;
    }

    /**
     * Used for direct sends, so the buffer flag is false and the attempt numbers are zero and are
     * not recorded.
     */
    public void createAudit(MimeMessageWrapper mimeMessageWrapper, boolean success) {
        createAudit(mimeMessageWrapper, success, false, 0, 0);
    }

    /**
     * Used for buffered sends, recording the attempt and limit held by the message at the time of
     * the audit.
     */
    public void createAudit(BufferedEmailMessage bufferedEmailMessage, boolean success) {
        createAudit(bufferedEmailMessage.getMimeMessageWrapper(), success, true,
                bufferedEmailMessage.getAttempt(), bufferedEmailMessage.getMaxAttempts());
    }

    /**
     * Records the sender, subject, recipient lists and configuration. EmailInfo fields are added
     * only when they are non-blank, and the attempt numbers only for buffered messages. A
     * MessagingException while reading the message is logged and not thrown, so a failed audit
     * never changes the result of a send.
     */
    public void createAudit(MimeMessageWrapper mimeMessageWrapper, boolean success, boolean buffer, int attempt, int maxAttempt) {
        try {
            AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_SEND_EMAIL);
            ImmutableMap.Builder<String, Object> params = ImmutableMap.<String, Object>builder()
                    .put("MAIL_SEND_FROM", Stream.of(mimeMessageWrapper.getMessage().getFrom())
                            .map(Address::toString).collect(Collectors.toList()).toString())
                    .put("MAIL_SEND_SUBJECT", mimeMessageWrapper.getMessage().getSubject())
                    .put("MAIL_SEND_RECIPIENTS", mimeMessageWrapper.getRecipients(Message.RecipientType.TO).toString())
                    .put("MAIL_SEND_COPIES", mimeMessageWrapper.getRecipients(Message.RecipientType.CC).toString())
                    .put("MAIL_SEND_BLIND_COPIES", mimeMessageWrapper.getRecipients(Message.RecipientType.BCC).toString())
                    .put("MAIL_SEND_EMAIL_CONFIG_NAME", StringUtils.defaultString(mimeMessageWrapper.getEmailConfiguration().getName(), ""));
            // A configuration without an id is recorded with an empty id string.
            String emailConfigurationId = mimeMessageWrapper.getEmailConfiguration().getId() != null
                    ? mimeMessageWrapper.getEmailConfiguration().getId().toString() : "";
            params.put("MAIL_SEND_EMAIL_CONFIG_ID", emailConfigurationId);
            if (mimeMessageWrapper.getEmailInfo() != null) {
                if (StringUtils.isNotBlank(mimeMessageWrapper.getEmailInfo().getProcessId())) {
                    params.put("MAIL_SEND_PROCESS_ID", mimeMessageWrapper.getEmailInfo().getProcessId());
                }
                if (StringUtils.isNotBlank(mimeMessageWrapper.getEmailInfo().getProcessDefId())) {
                    params.put("MAIL_SEND_PROCESS_DEF_ID", mimeMessageWrapper.getEmailInfo().getProcessDefId());
                }
                if (StringUtils.isNotBlank(mimeMessageWrapper.getEmailInfo().getProcessInstanceId())) {
                    params.put("MAIL_SEND_PROCESS_INSTANCE_ID", mimeMessageWrapper.getEmailInfo().getProcessInstanceId());
                }
                if (StringUtils.isNotBlank(mimeMessageWrapper.getEmailInfo().getProcessInstanceName())) {
                    params.put("MAIL_SEND_PROCESS_INSTANCE_NAME", mimeMessageWrapper.getEmailInfo().getProcessInstanceName());
                }
                if (StringUtils.isNotBlank(mimeMessageWrapper.getEmailInfo().getActivityId())) {
                    params.put("MAIL_SEND_ACTIVITY_ID", mimeMessageWrapper.getEmailInfo().getActivityId());
                }
                if (StringUtils.isNotBlank(mimeMessageWrapper.getEmailInfo().getActivityInstanceId())) {
                    params.put("MAIL_SEND_ACTIVITY_INSTANCE_ID", mimeMessageWrapper.getEmailInfo().getActivityInstanceId());
                }
                if (StringUtils.isNotBlank(mimeMessageWrapper.getEmailInfo().getScheduledTaskName())) {
                    params.put("MAIL_SEND_SCHEDULED_TASK_NAME", mimeMessageWrapper.getEmailInfo().getScheduledTaskName());
                }
            }
            params.put("MAIL_SEND_BUFFER", Objects.toString(buffer, ""));
            if (buffer) {
                params.put("MAIL_SEND_ATTEMPT", Objects.toString(attempt, ""));
                params.put("MAIL_SEND_MAX_ATTEMPT", Objects.toString(maxAttempt, ""));
            }
            auditBuilder.params(params.build());

            AuditWrapper auditWrapper = success ? auditBuilder.buildSuccess() : auditBuilder.buildFailure();
            auditWrapper.log();
        } catch (MessagingException e) {
            log.info("Błąd podczas tworzenia audytu" + mimeMessageWrapper, e);
        }
    }

    /**
     * Builds the log label for a buffer, with the period in milliseconds.
     */
    private String getBufferConfigInfo(EmailConfiguration emailConfiguration) {
        return "Buffer ( id konfiguracji: " + emailConfiguration.getId() + ", nazwa konfiguracji: "
                + emailConfiguration.getName() + ", okres: " + emailConfiguration.getPeriod() + "ms )";
    }

    /**
     * Only attachments flagged as temporary are deleted, and only if their file still exists. The
     * result of delete is not checked.
     */
    private void clearTempAttachments(MimeMessageWrapper mimeMessageWrapper) {
        List<EmailAttachment> attachments = mimeMessageWrapper.getAttachments();
        if (CollectionUtils.isEmpty(attachments)) {
            return;
        }
        attachments.stream().filter(EmailAttachment::isTemp)
                .map(EmailAttachment::getFile)
                .filter(File::exists)
                .forEach(File::delete);

    }

}
