/*
 * Builds and sends workflow notification e-mails from text templates. Construction picks a
 * template path and a subject from the notification type. It then loads a default body, plus one
 * body and one subject per user locale, into maps. The prepare methods rewrite each of those texts
 * in place, replacing @tag@ placeholders with process, activity, context-variable, table-row,
 * user-name and link values. Once a placeholder is filled it is gone, so the first pass that
 * matches it wins, and a prepare call has to run before SendEmail. SendEmail passes the finished
 * text for the chosen locale to the EmailService on a delayed timer thread.
 */
package com.talrarex.email;

import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.email.EmailInfo;
import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.email.EmailService;
import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;
import com.valdador.pwfl.administration.email.configuration.EmailConfigurationService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityAssignment;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessDataService;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.variable.format.ValueFormatter;
import com.valdador.pwfl.workflow.variable.type.ExtAttrUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Each instance holds the text of one notification. The text is mutated by the prepare methods and
 * then read later by the timer task that SendEmail schedules, so one instance should not be
 * prepared again after sending has been scheduled.
 */
@Deprecated
public class EmailClient {
    /**
     * Starts with the default-locale I18N. postConstruct replaces it only when a non-null locale
     * reaches it.
     */
    private I18N oMessage = new I18N();
    public static Logger log = Logger.getLogger(EmailClient.class);

    private static final Pattern REALUSERNAME_PATTERN = Pattern.compile("@realusername_(.*?)@");

    /**
     * Assigned only by loadFile, and only after a template has been read successfully.
     */
    private String sSender;

    /**
     * Default body. It is used when SendEmail gets no locale, or a locale that has no entry in
     * localeEmailContents.
     */
    private String sEmailContent;
    /**
     * Keyed by user locale. An entry exists only if loading for that locale gave non-empty text.
     * When no locale-specific file exists, that text is the default template.
     */
    private Map<Locale, String> localeEmailContents;

    /**
     * Default subject. It stays null when no explicit subject is given and the notification type
     * is not one of create, close, end or deadline.
     */
    private String sEmailSubject;
    /**
     * Per-locale subjects, built in postConstruct. The prepare methods update them alongside
     * localeEmailContents.
     */
    private Map<Locale, String> localeEmailSubjects;

    /**
     * Passed to the process-data lookup of template paths and later sent as the process id in
     * EmailInfo.
     */
    private String sProcessTypeId;
    /**
     * A blank value selects the process-level subject keys rather than the task-level ones. The
     * value is also sent as the activity id in EmailInfo.
     */
    private String sTaskTypeId;
    private String sProcessInstanceId;
    private String sProcessInstanceName;
    private String sActivityId;
    private String sProcessStartDate;
    private String sTemplateFile;
    /**
     * Only "create", "close", "end" and "deadline" select a template and subject. "close" and
     * "end" are treated the same everywhere, including the choice of link in prepareTaskContent.
     */
    private String sNotificationType;

    private String sMailServer;
    private String sSMTPMailServer;
    private String sSMTPPortNo;
    private String sSMTPUser;
    private String sUser;
    private String sUserPassword;
    private String sSMTPAuth;
    private String sEmail;
    private String sUseSsl;
    private String sStartTls;
    private String sSourceAddress;
    /**
     * Only the constructor that takes an EmailConfiguration sets this field. SendEmail passes it
     * unchanged to EmailService.send.
     */
    private EmailConfiguration emailConfiguration;

    private final Pattern tagPattern = Pattern.compile("@([a-zA-Z0-9_]+)@");
    /**
     * Opens a repeatable row block. The block's text up to endRowsTag is the template copied once
     * per array element.
     */
    private final String rowsTag = "@@rows@@";
    private final String endRowsTag = "@@end_rows@@";

    /**
     * Delegates with no template path or subject and a fixed literal in place of the e-mail
     * parameter, so the template and subject come from process data and message keys.
     */
    @Deprecated
    public EmailClient(String sMailServer,
                       String sHttpSystemLink,
                       String sSMTPMailServer,
                       String sSMTPPortNo,
                       String sSMTPUser,
                       String sUser,
                       String sUserPassword,
                       String sSMTPAuth,
                       String sProcessTypeId,
                       String sTaskTypeId,
                       String sNotificationType,
                       String sUseSsl, String sStartTls) {
        // The two nulls are the template path and the subject.
        this(sMailServer, sHttpSystemLink, sSMTPMailServer, sSMTPPortNo, sSMTPUser, sUser, sUserPassword, sSMTPAuth, sProcessTypeId,
                sTaskTypeId, sNotificationType, null, null, "PlusWorkflow", sUseSsl, sStartTls);
    }

    /**
     * Same as the deprecated form, but the caller supplies the e-mail value.
     */
    public EmailClient(String sMailServer,
                       String sHttpSystemLink,
                       String sSMTPMailServer,
                       String sSMTPPortNo,
                       String sSMTPUser,
                       String sUser,
                       String sUserPassword,
                       String sSMTPAuth,
                       String sProcessTypeId,
                       String sTaskTypeId,
                       String sNotificationType,
                       String sEmail,
                       String sUseSsl, String sStartTls) {
        this(sMailServer, sHttpSystemLink, sSMTPMailServer, sSMTPPortNo, sSMTPUser, sUser, sUserPassword, sSMTPAuth, sProcessTypeId,
                sTaskTypeId, sNotificationType, null, null, sEmail, sUseSsl, sStartTls);
    }

    /**
     * Adds an explicit template path and subject. Either one, when blank, falls back to the lookup
     * by notification type.
     */
    public EmailClient(String sMailServer,
                       String sHttpSystemLink,
                       String sSMTPMailServer,
                       String sSMTPPortNo,
                       String sSMTPUser,
                       String sUser,
                       String sUserPassword,
                       String sSMTPAuth,
                       String sProcessTypeId,
                       String sTaskTypeId,
                       String sNotificationType,
                       String sTemplatePath,
                       String sSubject,
                       String sEmail,
                       String sUseSsl, String sStartTls) {
        // The trailing null is the locale, so oMessage keeps its default.
        this(sMailServer, sHttpSystemLink, sSMTPMailServer, sSMTPPortNo, sSMTPUser, sUser, sUserPassword, sSMTPAuth, sProcessTypeId,
                sTaskTypeId, sNotificationType, sTemplatePath, sSubject, sEmail, sUseSsl, sStartTls, null);
    }

    /**
     * Delegates with an empty user-locale set, so no per-locale subjects or bodies are built. Only
     * the default subject and body exist.
     */
    public EmailClient(String sMailServer,
                       String sHttpSystemLink,
                       String sSMTPMailServer,
                       String sSMTPPortNo,
                       String sSMTPUser,
                       String sUser,
                       String sUserPassword,
                       String sSMTPAuth,
                       String sProcessTypeId,
                       String sTaskTypeId,
                       String sNotificationType,
                       String sTemplatePath,
                       String sSubject,
                       String sEmail,
                       String sUseSsl, String sStartTls,
                       Locale locale) {
        // The passed locale is not forwarded here. null is sent in its place.
        this(sMailServer, sHttpSystemLink, sSMTPMailServer, sSMTPPortNo, sSMTPUser, sUser, sUserPassword, sSMTPAuth, sProcessTypeId,
                sTaskTypeId, sNotificationType, sTemplatePath, sSubject, sEmail, sUseSsl, sStartTls, null, new HashSet<>());
    }

    /**
     * Delegates with no process instance or activity id. EmailInfo then carries nulls for those
     * fields unless the setters fill them before the send task runs.
     */
    public EmailClient(String sMailServer,
                       String sHttpSystemLink,
                       String sSMTPMailServer,
                       String sSMTPPortNo,
                       String sSMTPUser,
                       String sUser,
                       String sUserPassword,
                       String sSMTPAuth,
                       String sProcessTypeId,
                       String sTaskTypeId,
                       String sNotificationType,
                       String sTemplatePath,
                       String sSubject,
                       String sEmail,
                       String sUseSsl, String sStartTls,
                       Locale locale,
                       Set<Locale> userLocales) {
        this(sMailServer, sHttpSystemLink, sSMTPMailServer, sSMTPPortNo, sSMTPUser, sUser, sUserPassword, sSMTPAuth, sProcessTypeId,
                sTaskTypeId, sNotificationType, sTemplatePath, sSubject, sEmail, sUseSsl, sStartTls, locale, userLocales, null, null, null);
    }

    /**
     * Stores the mail server, SMTP and user settings in fields, but leaves emailConfiguration
     * null. The template and subject are chosen in postConstruct.
     */
    public EmailClient(String sMailServer,
                       String sHttpSystemLink,
                       String sSMTPMailServer,
                       String sSMTPPortNo,
                       String sSMTPUser,
                       String sUser,
                       String sUserPassword,
                       String sSMTPAuth,
                       String sProcessTypeId,
                       String sTaskTypeId,
                       String sNotificationType,
                       String sTemplatePath,
                       String sSubject,
                       String sEmail,
                       String sUseSsl, String sStartTls,
                       Locale locale,
                       Set<Locale> userLocales,
                       String sProcessInstanceId,
                       String sProcessInstanceName,
                       String sActivityId) {
        // Set before postConstruct overwrites it, so the field is never left at its default null
        // while loading.
        sEmailContent = "";
        this.sProcessTypeId = sProcessTypeId;
        this.sTaskTypeId = sTaskTypeId;
        this.sNotificationType = sNotificationType;
        this.sMailServer = sMailServer;
        this.sSMTPMailServer = sSMTPMailServer;
        this.sSMTPPortNo = sSMTPPortNo;
        this.sSMTPUser = sSMTPUser;
        this.sUser = sUser;
        this.sUserPassword = sUserPassword;
        this.sSMTPAuth = sSMTPAuth;
        this.sEmail = sEmail;
        this.sUseSsl = sUseSsl;
        this.sStartTls = sStartTls;
        this.sProcessInstanceId = sProcessInstanceId;
        this.sProcessInstanceName = sProcessInstanceName;
        this.sActivityId = sActivityId;

        // Must come after the field assignments above. Template and subject selection read the
        // notification type, and the load writes sEmailContent.
        postConstruct(sProcessTypeId, sTaskTypeId, sNotificationType, sTemplatePath, sSubject, locale, userLocales);
    }

    /**
     * Sets only the workflow-identifying fields. No server, credential or configuration field is
     * assigned, so emailConfiguration stays null.
     */
    public EmailClient(String sHttpSystemLink,
                       String sProcessTypeId,
                       String sTaskTypeId,
                       String sNotificationType,
                       String sTemplatePath,
                       String sSubject,
                       Locale locale,
                       Set<Locale> userLocales,
                       String sProcessInstanceId,
                       String sProcessInstanceName,
                       String sActivityId) {
        sEmailContent = "";
        this.sProcessTypeId = sProcessTypeId;
        this.sTaskTypeId = sTaskTypeId;
        this.sNotificationType = sNotificationType;
        this.sProcessInstanceId = sProcessInstanceId;
        this.sProcessInstanceName = sProcessInstanceName;
        this.sActivityId = sActivityId;
        postConstruct(sProcessTypeId, sTaskTypeId, sNotificationType, sTemplatePath, sSubject, locale, userLocales);
    }

    /**
     * Shortest entry point. Template path, subject, locale and instance data all default, and the
     * chain ends in the constructor that loads the default EmailConfiguration.
     */
    public EmailClient(String sProcessTypeId,
                       String sTaskTypeId,
                       String sNotificationType) {
        // Nulls are the template path and subject.
        this(sProcessTypeId, sTaskTypeId, sNotificationType, null, null);
    }

    public EmailClient(String sProcessTypeId,
                       String sTaskTypeId,
                       String sNotificationType,
                       String sTemplatePath,
                       String sSubject) {
        // The trailing null is the locale.
        this(sProcessTypeId, sTaskTypeId, sNotificationType, sTemplatePath, sSubject, null);
    }

    /**
     * Forwards null rather than the locale parameter, together with an empty user-locale set.
     */
    public EmailClient(String sProcessTypeId,
                       String sTaskTypeId,
                       String sNotificationType,
                       String sTemplatePath,
                       String sSubject,
                       Locale locale) {
        // The empty HashSet means postConstruct builds empty per-locale maps.
        this(sProcessTypeId, sTaskTypeId, sNotificationType, sTemplatePath, sSubject, null, new HashSet<>());
    }

    public EmailClient(String sProcessTypeId,
                       String sTaskTypeId,
                       String sNotificationType,
                       String sTemplatePath,
                       String sSubject,
                       Locale locale,
                       Set<Locale> userLocales) {
        // The last four nulls are the instance id, instance name, activity id and configuration.
        // The null configuration triggers the default-configuration lookup below.
        this(sProcessTypeId, sTaskTypeId, sNotificationType, sTemplatePath, sSubject, locale, userLocales, null, null, null, null);
    }

    public EmailClient(String sProcessTypeId,
                       String sTaskTypeId,
                       String sNotificationType,
                       String sTemplatePath,
                       String sSubject,
                       Locale locale,
                       Set<Locale> userLocales,
                       String sProcessInstanceId,
                       String sProcessInstanceName,
                       String sActivityId,
                       EmailConfiguration emailConfiguration) {
        // Same field setup as the other full constructor. This one also resolves a mail
        // configuration before postConstruct runs.
        sEmailContent = "";
        this.sProcessTypeId = sProcessTypeId;
        this.sTaskTypeId = sTaskTypeId;
        this.sNotificationType = sNotificationType;
        this.sProcessInstanceId = sProcessInstanceId;
        this.sProcessInstanceName = sProcessInstanceName;
        this.sActivityId = sActivityId;
        // A null configuration is replaced with the Spring-managed default, so emailConfiguration
        // is non-null after this constructor unless getDefaultConfiguration returns null.
        if (emailConfiguration == null) {
            EmailConfigurationService emailConfigurationService = SpringContext.getBean(EmailConfigurationService.class);
            emailConfiguration = emailConfigurationService.getDefaultConfiguration();
        }
        this.emailConfiguration = emailConfiguration;
        // sEmail and sUser are copied from the configuration, so they reflect it at construction
        // time only.
        this.sEmail = emailConfiguration.getEmail();
        this.sUser = emailConfiguration.getMailUser();

        postConstruct(sProcessTypeId, sTaskTypeId, sNotificationType, sTemplatePath, sSubject, locale, userLocales);
    }

    /**
     * Shared by all constructors. Fixes the template path, builds the default and per-locale
     * subjects, then loads the default and per-locale bodies. userLocales must not be null because
     * it is iterated directly.
     */
    private void postConstruct(String sProcessTypeId, String sTaskTypeId, String sNotificationType, String sTemplatePath, String sSubject, Locale locale, Set<Locale> userLocales) {

        // With a null locale the default I18N created by the field initializer is kept.
        if (locale != null)
            this.oMessage = new I18N(locale);

        //Gdy podana sciezka to przypisujemy ja do konkretnego szablonu
        if (StringUtils.isNotBlank(sTemplatePath)) {
            // An explicit path wins over any path stored in process data.
            sTemplateFile = sTemplatePath;
        }
        //Gdy niepodana sciezka to sprawdzamy czy zdefiniowana dla procesu
        else {
            //Sprawdzenie czy mamy zdefiniowana sciezke do szablonu dla procesu
            ProcessDataService pds = SpringContext.getBean(ProcessDataService.class);
            // Each notification type maps to its own process-data key. For any other type
            // sTemplateFile stays null, and loadFile then returns null content.
            if (StringUtils.equals(sNotificationType, "create"))
                sTemplateFile = pds.getProcessData(sProcessTypeId, sTaskTypeId, "EmailTemplatePathCreate");
            else if (StringUtils.equals(sNotificationType, "close") || StringUtils.equals(sNotificationType, "end"))
                sTemplateFile = pds.getProcessData(sProcessTypeId, sTaskTypeId, "EmailTemplatePathClose");
            else if (StringUtils.equals(sNotificationType, "deadline"))
                sTemplateFile = pds.getProcessData(sProcessTypeId, sTaskTypeId, "EmailTemplatePathDeadline");
        }

        //Ustawiamy nagłówki wiadomości zalezne od rodzaju zadania
        if (StringUtils.isNotBlank(sSubject)) {
            // A non-blank explicit subject is used as is, whatever the notification type.
            sEmailSubject = sSubject;
        } else if (StringUtils.isEmpty(sTaskTypeId)) {
            // An empty task type id means a process-level notification, so the process subject
            // keys are used.
            if (StringUtils.equals(sNotificationType, "create"))
                sEmailSubject = MessageHelper.getMessage("Nowy_proces");
            else if (StringUtils.equals(sNotificationType, "close") || StringUtils.equals(sNotificationType, "end"))
                sEmailSubject = MessageHelper.getMessage("Zakonczony_proces");
            else if (StringUtils.equals(sNotificationType, "deadline"))
                sEmailSubject = MessageHelper.getMessage("Przekroczony_deadline_procesu");
        } else {
            // With a task type id present, the task-level keys are used for the same three
            // notification groups.
            if (StringUtils.equals(sNotificationType, "create"))
                sEmailSubject = MessageHelper.getMessage("Nowe_zadanie");
            else if (StringUtils.equals(sNotificationType, "close") || StringUtils.equals(sNotificationType, "end"))
                sEmailSubject = MessageHelper.getMessage("Zakonczono_zadanie");
            else if (StringUtils.equals(sNotificationType, "deadline"))
                sEmailSubject = MessageHelper.getMessage("Przekroczony_deadline_zadania");
        }
        // Rebuilt on every construction. It holds only locales for which a non-empty subject
        // resulted.
        localeEmailSubjects = new HashMap<>();
        // Mirrors the default subject choice above, but resolves each message key for the given
        // user locale.
        for (Locale userLocale : userLocales) {
            String localeEmailSubject = null;
            if (StringUtils.isNotBlank(sSubject)) {
                localeEmailSubject = sSubject;
            } else if (StringUtils.isEmpty(sTaskTypeId)) {
                if (StringUtils.equals(sNotificationType, "create"))
                    localeEmailSubject = MessageHelper.getMessage("Nowy_proces", userLocale);
                else if (StringUtils.equals(sNotificationType, "close") || StringUtils.equals(sNotificationType, "end"))
                    localeEmailSubject = MessageHelper.getMessage("Zakonczony_proces", userLocale);
                else if (StringUtils.equals(sNotificationType, "deadline"))
                    localeEmailSubject = MessageHelper.getMessage("Przekroczony_deadline_procesu", userLocale);
            } else {
                if (StringUtils.equals(sNotificationType, "create"))
                    localeEmailSubject = MessageHelper.getMessage("Nowe_zadanie", userLocale);
                else if (StringUtils.equals(sNotificationType, "close") || StringUtils.equals(sNotificationType, "end"))
                    localeEmailSubject = MessageHelper.getMessage("Zakonczono_zadanie", userLocale);
                else if (StringUtils.equals(sNotificationType, "deadline"))
                    localeEmailSubject = MessageHelper.getMessage("Przekroczony_deadline_zadania", userLocale);
            }
            // A second, locale-specific pass through I18NCustom is applied to whichever text was
            // chosen, including an explicit subject. It is skipped for a null locale.
            if (userLocale != null) {
                I18NCustom translator = new I18NCustom(userLocale);
                localeEmailSubject = translator.getStringSilent(localeEmailSubject);
            }
            // Empty results are left out, so SendEmail falls back to sEmailSubject for that
            // locale.
            if (StringUtils.isNotEmpty(localeEmailSubject))
                localeEmailSubjects.put(userLocale, localeEmailSubject);
        }

        //Ustawiamy tresci z przypisanego szablonu
        log.info("sTemplateFile" + sTemplateFile);
        // A null locale makes getPathForLocale return sTemplateFile unchanged. This is the default
        // body.
        sEmailContent = loadFile(sTemplateFile, null);
        // Per-locale bodies. A locale without its own file still gets an entry, holding a copy of
        // the default template, because getPathForLocale falls back to the default path.
        localeEmailContents = new HashMap<>();
        for (Locale userLocale : userLocales) {
            String localeEmailContent = loadFile(sTemplateFile, userLocale);
            if (StringUtils.isNotEmpty(localeEmailContent))
                localeEmailContents.put(userLocale, localeEmailContent);
        }
    }

    /**
     * Resolves the locale-specific path, then reads it as UTF-8. It returns null for a blank path
     * or on any read error, and otherwise returns the whole file as a string.
     */
    private String loadFile(String defaultFilePath, Locale locale) {
        String content = "";
        String path = getPathForLocale(defaultFilePath, locale);
        // A null or empty path means no template was configured, so null is returned without
        // touching the file system.
        if (path == null || path.compareToIgnoreCase("") == 0) {
            return null;
        }
        try {
            FileInputStream fis = new FileInputStream(path);
            BufferedInputStream bis = new BufferedInputStream(fis);
            // Decodes explicitly as UTF8, so the result does not depend on the platform's default
            // charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(bis, "UTF8"));
            String sLine = null;
            while ((sLine = reader.readLine()) != null) {
                // readLine strips line terminators, so each line is re-terminated with "\n".
                // "a\r\nb" becomes "a\nb\n": CRLF becomes LF and a final newline is always
                // present.
                content = content + sLine + "\n";
            }
            // Closing the underlying stream releases the file handle opened above.
            fis.close();
        }
        catch (FileNotFoundException f) {
            path = "";
            log.error(f.getMessage(), f);
            return null;
        }
        catch (IOException f) {
            path = "";
            log.error(f.getMessage(), f);
            return null;
        }
        // Reached only after a successful read.
        sSender = "admin";
        return content;
    }

    /**
     * Prefers the locale-specific file when it exists on disk. Otherwise the default path is
     * returned unchanged, so a missing translation falls back silently.
     */
    private String getPathForLocale(String defaultFilePath, Locale locale) {
        if (locale != null) {
            // Called only with a non-null locale, because getFilenameForLocale dereferences it.
            String tempPath = getFilenameForLocale(defaultFilePath, locale);
            if (Files.exists(Paths.get(tempPath)))
                return tempPath;
        }
        return defaultFilePath;
    }

    /**
     * Inserts "_" plus the language code before the extension. "templates/mail.html" with a German
     * locale gives "templates/mail_de.html", and a path without an extension such as "mail" gives
     * "mail_de.".
     */
    public String getFilenameForLocale(String defaultFilePath, Locale locale) {
        String extension = FilenameUtils.getExtension(defaultFilePath);
        return FilenameUtils.removeExtension(defaultFilePath) + "_" + locale.getLanguage() + "." + extension;
    }

    /**
     * Lightweight preparation for notifications that have no activity. It fills only three process
     * placeholders in the default and all per-locale texts. It needs sEmailSubject and
     * sEmailContent to be non-null.
     */
    public void prepareContent(String sProcessId, String sProcessName, String sProcessStartDate) {
        sEmailSubject = replaceBasicProcessTags(sEmailSubject, sProcessId, sProcessName, sProcessStartDate);
        sEmailContent = replaceBasicProcessTags(sEmailContent, sProcessId, sProcessName, sProcessStartDate);

        // Map.Entry.setValue writes each rewritten text back into the HashMap during iteration.
        // This is allowed because no key is added or removed.
        for (Map.Entry<Locale, String> subjectLocale : localeEmailSubjects.entrySet()) {
            String subject = subjectLocale.getValue();
            subject = replaceBasicProcessTags(subject, sProcessId, sProcessName, sProcessStartDate);
            subjectLocale.setValue(subject);
        }
        for (Map.Entry<Locale, String> contentLocale : localeEmailContents.entrySet()) {
            String content = contentLocale.getValue();
            content = replaceBasicProcessTags(content, sProcessId, sProcessName, sProcessStartDate);
            contentLocale.setValue(content);
        }
    }

    private String replaceBasicProcessTags(String content, String sProcessId, String sProcessName, String sProcessStartDate) {
        String replacedContent = content;

        // The process id fills the @processtype placeholder.
        replacedContent = replacedContent.replaceAll("[@][p][r][o][c][e][s][s][t][y][p][e]", sProcessId);
        replacedContent = replacedContent.replaceAll("[@][p][r][o][c][e][s][s][n][a][m][e]", sProcessName);
        replacedContent = replacedContent.replaceAll("[@][p][r][o][c][e][s][s][s][t][a][r][t][d][a][t][e]", sProcessStartDate);

        return replacedContent;
    }

    /**
     * Runs the transactional overload inside a new transaction of its own. The transaction is
     * committed on success, or its caches are emptied and it is rolled back on any Throwable.
     */
    public void prepareTaskContent(String sHttpLink,
                                   String sProcessId,
                                   String sTaskId,
                                   String sProcessName,
                                   String sProcessStartDay,
                                   String sProcessStartTime,
                                   String sActivityName,
                                   String sProcessDeadline) throws Exception {
        try {
            Shark shark = Shark.getInstance();
            SharkTransaction st = shark.createTransaction();
            try {
                prepareTaskContent(st, sHttpLink, sProcessId, sTaskId, sProcessName, sProcessStartDay, sProcessStartTime, sActivityName, sProcessDeadline);
                st.commit();
            } catch (Throwable t) {
                // Caches are emptied before rollback, so no state from the failed transaction
                // lingers in the engine.
                shark.emptyCaches(st);
                st.rollback();
                // Non-Root throwables are wrapped so the caller always receives a RootException
                // from the inner block.
                if (t instanceof RootException) {
                    throw (RootException) t;
                } else {
                    throw new RootException(t);
                }
            } finally {
                // Runs after either commit or rollback, so transaction cleanup happens on every
                // path.
                SharkFunctions.ClearSharkTransaction(st);
            }

        } catch (TransactionException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Passing null task users makes getAssignedUsers read the assignees from the activity itself.
     */
    public void prepareTaskContent(SharkTransaction ti,
                                   String sHttpLink,
                                   String sProcessId,
                                   String sTaskId,
                                   String sProcessName,
                                   String sProcessStartDay,
                                   String sProcessStartTime,
                                   String sActivityName,
                                   String sProcessDeadline) {
        prepareTaskContent(ti, sHttpLink, sProcessId, sTaskId, sProcessName, sProcessStartDay, sProcessStartTime, sActivityName, sProcessDeadline, null);
    }

    /**
     * Uses the process start day and time as the activity start day and time.
     */
    public void prepareTaskContent(SharkTransaction ti,
                                   String sHttpLink,
                                   String sProcessId,
                                   String sTaskId,
                                   String sProcessName,
                                   String sProcessStartDay,
                                   String sProcessStartTime,
                                   String sActivityName,
                                   String sProcessDeadline,
                                   ArrayList<String> alTaskUsers) {
        prepareTaskContent(ti, sHttpLink, sProcessId, sTaskId, sProcessName, sProcessStartDay, sProcessStartTime, sActivityName, sProcessStartDay, sProcessStartTime, sProcessDeadline, alTaskUsers);
    }

    /**
     * Fills all placeholders in a fixed order: deadline, process and activity tags, table rows,
     * context variables, real user names, and finally links. Because each step consumes its tags,
     * an earlier step takes precedence over a context variable with the same name.
     */
    public void prepareTaskContent(SharkTransaction ti,
                                   String sHttpLink,
                                   String sProcessId,
                                   String sTaskId,
                                   String sProcessName,
                                   String sProcessStartDay,
                                   String sProcessStartTime,
                                   String sActivityName,
                                   String sActivityStartDay,
                                   String sActivityStartTime,
                                   String sProcessDeadline,
                                   ArrayList<String> alTaskUsers) {
        // A blank or null deadline skips deadline substitution, leaving any @deadlineTime@
        // placeholders in place.
        if (sProcessDeadline != null && sProcessDeadline.compareToIgnoreCase("") != 0) {
            // The deadline string must parse as a long, or a NumberFormatException leaves this
            // method.
            long lDeadline = new Long(sProcessDeadline).longValue();
            // Converts milliseconds to days. 129600000 ms is 129600 s, then 36 h, then 1.5 days.
            float fTime = (float) lDeadline / (float) 1000 / (float) 3600 / (float) 24;
            // Rounds to two decimals. 1.23456 days becomes round(123.456)=123, then 1.23, and
            // float-to-string gives "1.23" (1.5 gives "1.5").
            fTime = Math.round(fTime * (float) 100) / (float) 100;
            String sDeadlineTime = fTime + "";
            sEmailSubject = replacePredefinedTag(sEmailSubject, "deadlineTime", sDeadlineTime);
            sEmailContent = replacePredefinedTag(sEmailContent, "deadlineTime", sDeadlineTime);

            for (Map.Entry<Locale, String> subjectLocale : localeEmailSubjects.entrySet()) {
                String subject = subjectLocale.getValue();
                subject = replacePredefinedTag(subject, "deadlineTime", sDeadlineTime);
                subjectLocale.setValue(subject);
            }
            for (Map.Entry<Locale, String> contentLocale : localeEmailContents.entrySet()) {
                String content = contentLocale.getValue();
                content = replacePredefinedTag(content, "deadlineTime", sDeadlineTime);
                contentLocale.setValue(content);
            }
        }
        // Computed once and reused for every subject and body variant.
        String taskUsers = getAssignedUsers(alTaskUsers, sProcessId, sTaskId);
        // Subjects and bodies get the same process and activity values, and none of these values
        // is HTML-escaped.
        sEmailSubject = replaceProcessTags(sEmailSubject, sProcessId, sProcessName, sProcessStartDay, sProcessStartTime);
        sEmailSubject = replaceActivityTags(sEmailSubject, taskUsers, sTaskId, sActivityName, sActivityStartDay, sActivityStartTime);
        sEmailContent = replaceProcessTags(sEmailContent, sProcessId, sProcessName, sProcessStartDay, sProcessStartTime);
        sEmailContent = replaceActivityTags(sEmailContent, taskUsers, sTaskId, sActivityName, sActivityStartDay, sActivityStartTime);

        for (Map.Entry<Locale, String> subjectLocale : localeEmailSubjects.entrySet()) {
            String subject = subjectLocale.getValue();
            subject = replaceProcessTags(subject, sProcessId, sProcessName, sProcessStartDay, sProcessStartTime);
            subject = replaceActivityTags(subject, taskUsers, sTaskId, sActivityName, sActivityStartDay, sActivityStartTime);
            subjectLocale.setValue(subject);
        }
        for (Map.Entry<Locale, String> contentLocale : localeEmailContents.entrySet()) {
            String content = contentLocale.getValue();
            content = replaceProcessTags(content, sProcessId, sProcessName, sProcessStartDay, sProcessStartTime);
            content = replaceActivityTags(content, taskUsers, sTaskId, sActivityName, sActivityStartDay, sActivityStartTime);
            contentLocale.setValue(content);
        }

        // Failures from here to the end of the context substitution are logged and swallowed, so
        // link substitution below still runs.
        try {
            WfProcess process = null;
            // Makes up to five attempts, stopping at the first that returns without an exception.
            // If all fail, process stays null and the else branch logs it.
            for (int i = 0; i < 5; i++) {
                try {
                    process = (WfProcess) SharkUtils.getExecutionAdministration().getProcess(ti, sProcessId);
                    break;
                } catch (Exception e) {
                    log.warn("Brak możliwości pobrania processu. Próba : " + i + e.getLocalizedMessage());
                }
            }
            if (process != null) {
                Map<String, Object> context = null;
                // Context loading is retried the same way. If all five attempts fail, context
                // stays null and dereferencing it throws, which the outer catch logs.
                final int NUM_OF_TRIES = 5;
                for (int i = 0; i < NUM_OF_TRIES; i++) {
                    try {
                        context = getContext(sProcessId, sTaskId);
                        break;
                    } catch (Exception e) {
                        log.warn("Brak możliwości pobrania kontekstu. Próba : " + i + e.getLocalizedMessage());
                    }
                }
                // The process definition id is looked up through the process service and used to
                // find the workflow model, whose data fields drive value formatting.
                String processDefinition = ServiceFactory.getProcessService().getProcess(sProcessId, "processDefinition").getProcessDefinition().getProcessDefinitionId();
                WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessByDefId(processDefinition);

                // Table blocks must be expanded before the variable loop, or that loop would
                // replace row tags with the whole semicolon-joined value. Each call removes the
                // first block from sEmailContent, so the loop ends once no opening and closing
                // pair remains.
                while (sEmailContent.contains(rowsTag) && sEmailContent.contains(endRowsTag)) {
                    prepareEmailTable(context, workflowProcess);
                }

                // Every context variable is substituted. A null value becomes an empty string, and
                // other values are formatted with their data field definition.
                for (Iterator iterIndeces = context.keySet().iterator(); iterIndeces.hasNext(); ) {
                    String sVariableName = (String) iterIndeces.next();
                    if (context.containsKey(sVariableName)) {
                        Object objValue = context.get(sVariableName);
                        String sValue = null;
                        if (objValue == null) {
                            sValue = "";
                        } else {
                            sValue = ValueFormatter.getFormattedValue(objValue, workflowProcess.getDataField(sVariableName));
                        }
                        // Bodies are sent as HTML, so values inserted into them are escaped.
                        // Subjects receive the unescaped value.
                        String sHtmlValue = StringEscapeUtils.escapeHtml(sValue);
                        sEmailSubject = replaceTag(sEmailSubject, sVariableName, sValue);
                        sEmailContent = replaceTag(sEmailContent, sVariableName, sHtmlValue);

                        for (Map.Entry<Locale, String> subjectLocale : localeEmailSubjects.entrySet()) {
                            String subject = subjectLocale.getValue();
                            subject = replaceTag(subject, sVariableName, sValue);
                            subjectLocale.setValue(subject);
                        }
                        for (Map.Entry<Locale, String> contentLocale : localeEmailContents.entrySet()) {
                            String content = contentLocale.getValue();
                            content = replaceTag(content, sVariableName, sHtmlValue);
                            contentLocale.setValue(content);
                        }
                    }
                }
                // Runs after plain variables. A placeholder such as @realusername_owner@ is not a
                // plain variable tag unless a variable with that exact name exists.
                sEmailSubject = replaceRealusernames(sEmailSubject, context);
                sEmailContent = replaceRealusernames(sEmailContent, context);

                for (Map.Entry<Locale, String> subjectLocale : localeEmailSubjects.entrySet()) {
                    String subject = subjectLocale.getValue();
                    subject = replaceRealusernames(subject, context);
                    subjectLocale.setValue(subject);
                }
                for (Map.Entry<Locale, String> contentLocale : localeEmailContents.entrySet()) {
                    String content = contentLocale.getValue();
                    content = replaceRealusernames(content, context);
                    contentLocale.setValue(content);
                }
            } else {
                log.error("Process [" + sProcessId + "] not found.");
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        // Drops one trailing slash, so a base link ending in '/' does not produce a double slash
        // before the page path. sHttpLink must be non-null.
        if (sHttpLink.endsWith("/")) {
            sHttpLink = sHttpLink.substring(0, sHttpLink.length() - 1);
        }
        Map<Locale, String> localeLinks = new HashMap<>();
        Map<Locale, String> localeHistoryLinks = new HashMap<>();

        // The request-bound default locale is always included, so the default subject and body
        // always get link texts.
        Locale defaultLocale = LocaleContextHolder.getLocale();
        // Link texts are built for locales that have a localized body. Subjects are looked up with
        // their own locale keys below.
        Set<Locale> locales = new HashSet<>(localeEmailContents.keySet());
        locales.add(defaultLocale);

        for (Locale localeKey : locales) {
            String sLink = "";
            String sHistoryLink = "";
            // Without a task id both placeholders point to the process history page.
            if (StringUtils.isBlank(sTaskId)) {
                sHistoryLink = StringUtils.join(new String[]{sHttpLink, "/ShowProcessHistory.do?ProcessId=", sProcessId});
                sHistoryLink = StringUtils.join(new String[]{"<a href=", sHistoryLink, ">", MessageHelper.getMessage("Przejdz_do_historii_procesu", localeKey), "</a>"});
                sLink = sHistoryLink;
            } else {
                sHistoryLink = StringUtils.join(new String[]{sHttpLink, "/ShowDetailHistory.do?histActivityId=", sTaskId, "&ProcessId=", sProcessId});
                sHistoryLink = StringUtils.join(new String[]{"<a href=", sHistoryLink, ">", MessageHelper.getMessage("Zobacz_zadanie", localeKey), "</a>"});
                // Closed or ended tasks can no longer be opened, so @link@ falls back to the
                // task's history page, the same target as @historylink@.
                if (StringUtils.equals(sNotificationType, "close") || StringUtils.equals(sNotificationType, "end")) {
                    sLink = sHistoryLink;
                } else {
                    // For open tasks @link@ points to the activity page while @historylink@ keeps
                    // the history page.
                    sLink = StringUtils.join(new String[]{sHttpLink, "/ProcesActivity.do?activityId=", sTaskId, "&processKey=", sProcessId});
                    sLink = StringUtils.join(new String[]{"<a href=", sLink, ">", MessageHelper.getMessage("Przejdz_do_zadania", localeKey), "</a>"});
                }
            }
            localeLinks.put(localeKey, sLink);
            localeHistoryLinks.put(localeKey, sHistoryLink);
            log.info("sHistoryLink:" + sHistoryLink);
            log.info("sLink:" + sLink);
        }

        // The default texts use the link labels resolved for the default locale.
        sEmailSubject = replacePredefinedTag(sEmailSubject, "link", localeLinks.get(defaultLocale));
        sEmailSubject = replacePredefinedTag(sEmailSubject, "historylink", localeHistoryLinks.get(defaultLocale));
        sEmailContent = replacePredefinedTag(sEmailContent, "link", localeLinks.get(defaultLocale));
        sEmailContent = replacePredefinedTag(sEmailContent, "historylink", localeHistoryLinks.get(defaultLocale));

        for (Map.Entry<Locale, String> subjectLocale : localeEmailSubjects.entrySet()) {
            String subject = subjectLocale.getValue();
            // Each localized text uses links labelled in its own locale.
            Locale locale = subjectLocale.getKey();
            subject = replacePredefinedTag(subject, "link", localeLinks.get(locale));
            subject = replacePredefinedTag(subject, "historylink", localeHistoryLinks.get(locale));
            subjectLocale.setValue(subject);
        }
        for (Map.Entry<Locale, String> contentLocale : localeEmailContents.entrySet()) {
            String content = contentLocale.getValue();
            Locale locale = contentLocale.getKey();
            content = replacePredefinedTag(content, "link", localeLinks.get(locale));
            content = replacePredefinedTag(content, "historylink", localeHistoryLinks.get(locale));
            contentLocale.setValue(content);
        }
    }

    private void prepareEmailTable(Map<String, Object> context, WorkflowProcess workflowProcess) {

        int startPosition = sEmailContent.indexOf(rowsTag);
        int endPosition = sEmailContent.indexOf(endRowsTag);
        int tableRowCount = 0;
        StringBuilder rows = new StringBuilder();
        Map<String, List<String>> tableValues = new HashMap<>();
        List<String> tableTags = new ArrayList<>();

        // The row template is the text strictly between the two markers, with both markers
        // excluded.
        String rowTemplate = sEmailContent.substring(startPosition + rowsTag.length(), endPosition);

        Matcher matcher = tagPattern.matcher(rowTemplate);
        // Collects each @identifier@ in the row template in order. Duplicates are kept, which does
        // no harm because replacement is global.
        while (matcher.find())
            tableTags.add(matcher.group(1));

        // Considers only context variables named in the row template. Among them, only those whose
        // data field carries the ARRAY extended attribute set to "true" are split and counted.
        for (Map.Entry<String, Object> entry : context.entrySet().stream()
                .filter(entry -> tableTags.contains(entry.getKey()))
                .collect(Collectors.toList())) {
            DataField dataField = workflowProcess.getDataField(entry.getKey());
            if (dataField != null && ExtAttrUtils.hasExtAttr(dataField.getExtendedAttributes(), "ARRAY", "true")) {
                // Array values are stored as one semicolon-separated string. "a;b;c" gives three
                // elements.
                String[] splitValues = entry.getValue().toString().split(";");
                tableValues.put(entry.getKey(), Arrays.asList(splitValues));
                // The row count is the longest array. With arrays of 3 and 2 elements, three rows
                // are produced, and the third row gets "" for the shorter array.
                tableRowCount = Math.max(splitValues.length, tableRowCount);
            }
        }

        for (int i = 0; i < tableRowCount; i++) {
            String rowToCopy = rowTemplate;
            for (String variableId : tableTags) {
                List<String> values = tableValues.get(variableId);

                // Non-array tags are left untouched in each row. The later variable loop fills
                // them with the full value, the same in every row.
                if (values == null)
                    continue;

                String value = i < values.size() ? values.get(i) : "";
                String formattedValue = ValueFormatter.getFormattedValue(value, workflowProcess.getDataField(variableId));
                // Row values are HTML-escaped because they land in the HTML body.
                rowToCopy = replaceTag(rowToCopy, variableId, StringEscapeUtils.escapeHtml(formattedValue));
            }
            rows.append(rowToCopy);
        }

        // String.replace substitutes every occurrence of the whole block text. Two identical
        // blocks are therefore expanded together, and the caller's loop then sees no remaining
        // block.
        sEmailContent = sEmailContent.replace(sEmailContent.substring(startPosition, endPosition + endRowsTag.length()), rows);

        // Localized bodies receive rows built from the default body's row template and values, not
        // from their own template text.
        for (Map.Entry<Locale, String> contentLocale : localeEmailContents.entrySet()) {
            String content = contentLocale.getValue();
            startPosition = content.indexOf(rowsTag);
            endPosition = content.indexOf(endRowsTag);

            // a localized template may have no (or fewer) table sections
            if (startPosition < 0 || endPosition < 0)
                continue;

            content = content.replace(content.substring(startPosition, endPosition + endRowsTag.length()), rows);

            contentLocale.setValue(content);
        }
    }

    private String replaceProcessTags(String content, String processId, String processName, String processStartDay, String processStartTime) {
        String replacedContent = content;

        replacedContent = replacePredefinedTag(replacedContent, "processtype", processId);
        replacedContent = replacePredefinedTag(replacedContent, "processname", processName);
        replacedContent = replacePredefinedTag(replacedContent, "processstartday", processStartDay);
        replacedContent = replacePredefinedTag(replacedContent, "processstarttime", processStartTime);

        return replacedContent;
    }

    /**
     * The activity id placeholder receives the task instance id passed to the prepare method.
     */
    private String replaceActivityTags(String content, String taskUsers, String taskId, String activityName, String activityStartDay, String activityStartTime) {
        String replacedContent = content;

        replacedContent = replacePredefinedTag(replacedContent, "taskUsers", taskUsers);
        replacedContent = replacePredefinedTag(replacedContent, "activityid", taskId);
        replacedContent = replacePredefinedTag(replacedContent, "activityname", activityName);
        replacedContent = replacePredefinedTag(replacedContent, "activitystartday", activityStartDay);
        replacedContent = replacePredefinedTag(replacedContent, "activitystarttime", activityStartTime);

        return replacedContent;
    }

    private String replacePredefinedTag(String content, String tag, String replacement) {
        content = replaceTag(content, tag, replacement);
        content = content.replace("@predefined." + tag + "@", replacement);
        return content;
    }

    private String replaceTag(String content, String tag, String replacement) {
        return content.replace("@" + tag + "@", replacement);
    }

    private String replaceRealusernames(String content, Map<String, Object> context) {
        Set<String> userVariables = new HashSet<>();
        Matcher matcher = REALUSERNAME_PATTERN.matcher(content);
        while (matcher.find()) {
            userVariables.add(matcher.group(1));
        }

        UserService userService = ServiceFactory.getUserService();
        for (String variable : userVariables) {
            Object value = context.get(variable);
            if (value instanceof String) {
                // A semicolon-separated value lists several users. Each part is looked up
                // separately.
                String[] semicolonSplit = ((String) value).split(";");
                List<String> realUserNames = new ArrayList<>();
                for (String splitValue : semicolonSplit) {
                    User user = userService.getUser(splitValue);
                    if (user != null)
                        realUserNames.add(user.getFullName());
                    else
                        realUserNames.add("");
                }

                // split always returns at least one element for a String, so any String value
                // leads to a replacement.
                if (!realUserNames.isEmpty())
                    content = content.replace("@realusername_" + variable + "@", StringUtils.join(realUserNames.toArray(new String[0]), ", "));
            } else {
                log.warn("Could not resolve user real name: variable [" + variable + "] does not exists in process context");
                content = content.replace("@realusername_" + variable + "@", "");
            }
        }

        return content;
    }

    /**
     * Starts from the process context and overlays activity variables when an activity id is
     * given. An activity value therefore wins over a process value with the same name.
     */
    private Map<String, Object> getContext(String processId, String activityId) {
        ProcessService processService = ServiceFactory.getProcessService();
        ActivityService activityService = ServiceFactory.getActivityService();

        Map<String, Object> processContext = processService.getProcessContext(processId);
        if (StringUtils.isNotBlank(activityId)) {
            Map<String, Object> activityContext = activityService.getActivityContext(processId, activityId);
            processContext.putAll(activityContext);
        }

        return processContext;
    }

    /**
     * Sends the default subject and body.
     */
    public void SendEmail(String recipient) {
        SendEmail(recipient, null);
    }

    /**
     * Returns at once. Sending happens on a background timer thread, so delivery errors are only
     * logged and never reach the caller.
     */
    public void SendEmail(String recipient, Locale locale) {
        if (StringUtils.isBlank(recipient)) {
            log.info("Empty recipient");
            return;
        }

        // A new Timer, with its own thread, is created for every call.
        Timer timer = new Timer();
        String finalRecepient = recipient;
        TimerTask timertask = new TimerTask() {
            @Override
            public void run() {
                try {
                    log.info("******************************SendEmail********************");
                    try {
                        // A random pause of up to 10 seconds on top of the 5-second schedule delay
                        // spreads sends over roughly 5 to 15 seconds after the call.
                        double dRand = (Math.random() * 10000);
                        // The NDC tag marks each log line from this send, so concurrent sends can
                        // be told apart.
                        NDC.push("***Send email:" + dRand + "***");
                        log.info("Try send2:" + sUser);
                        Thread.sleep((long) dRand);
                        if (finalRecepient == null || finalRecepient.compareToIgnoreCase("") == 0) {
                            log.info("Empty finalRecepient.");
                        } else {
                            // Subject and body are read when the task runs, not when SendEmail was
                            // called, so changes made in between are sent.
                            String translatedSubject = sEmailSubject;
                            String translatedContent = sEmailContent;
                            // A locale with no translated entry falls back to the default subject
                            // or body through getOrDefault.
                            if (locale != null) {
                                translatedSubject = localeEmailSubjects.getOrDefault(locale, sEmailSubject);
                                translatedContent = localeEmailContents.getOrDefault(locale, sEmailContent);
                            }
                            EmailService emailService = SpringContext.getBean(EmailService.class);
                            // EmailInfo also reads instance fields at run time, so the instance
                            // setters still take effect before the task fires.
                            EmailInfo emailInfo = EmailInfo.builder()
                                    .activityId(sTaskTypeId)
                                    .activityInstanceId(sActivityId)
                                    .processId(sProcessTypeId)
                                    .processInstanceId(sProcessInstanceId)
                                    .processInstanceName(sProcessInstanceName)
                                    .build();
                            EmailMessage emailMessage = EmailMessage.builder()
                                    .recipient(finalRecepient)
                                    .subject(translatedSubject)
                                    .content(translatedContent)
                                    .isHtml(true)
                                    .emailInfo(emailInfo)
                                    .build();
                            // The message is always flagged as HTML, which is why body values were
                            // escaped earlier.
                            emailService.send(emailMessage, emailConfiguration);

                            log.info("Try send3:" + finalRecepient);
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                    // Popped only when the inner block completes. Exceptions from it are caught
                    // just above, so the tag pushed earlier is normally removed.
                    NDC.pop();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }};
        // Schedules a single execution 5000 ms from now.
        timer.schedule(timertask, 5000);
    }

    /**
     * Sent as the process instance id in EmailInfo.
     */
    public String getsProcessInstanceId() {
        return sProcessInstanceId;
    }

    /**
     * Takes effect for any send task that has not yet run.
     */
    public void setsProcessInstanceId(String sProcessInstanceId) {
        this.sProcessInstanceId = sProcessInstanceId;
    }

    public String getsProcessInstanceName() {
        return sProcessInstanceName;
    }

    public void setsProcessInstanceName(String sProcessInstanceName) {
        this.sProcessInstanceName = sProcessInstanceName;
    }

    /**
     * Nothing in this class reads this field. prepareContent takes the start date as a parameter
     * instead.
     */
    public String getSProcessStartDate() {
        return sProcessStartDate;
    }

    public void setSProcessStartDate(String processStartDate) {
        this.sProcessStartDate = processStartDate;
    }

    public String getSProcessTypeId() {
        return sProcessTypeId;
    }

    public void setSProcessTypeId(String processTypeId) {
        this.sProcessTypeId = processTypeId;
    }

    public String getSTaskTypeId() {
        return sTaskTypeId;
    }

    public void setSTaskTypeId(String taskTypeId) {
        this.sTaskTypeId = taskTypeId;
    }


    public String getsActivityId() {
        return sActivityId;
    }

    public void setsActivityId(String sActivityId) {
        this.sActivityId = sActivityId;
    }

    public String getSTemplateFile() {
        return sTemplateFile;
    }

    /**
     * Changing the path after construction does not reload the content. Templates are read only in
     * postConstruct.
     */
    public void setSTemplateFile(String templateFile) {
        this.sTemplateFile = templateFile;
    }

    /**
     * Set from the constructor argument or from the mail configuration, depending on the
     * constructor used.
     */
    public String getSEmail() {
        return sEmail;
    }

    public void setSEmail(String email) {
        this.sEmail = email;
    }

    /**
     * Holds the locale-specific I18N when a non-null locale reached postConstruct, otherwise the
     * default one.
     */
    public I18N getoMessage() {
        return oMessage;
    }

    public void setoMessage(I18N oMessage) {
        this.oMessage = oMessage;
    }

    /**
     * Returns assignee full names joined by ", ". An explicit, non-empty user list takes
     * precedence over the activity lookup. A blank activity id gives "".
     */
    public String getAssignedUsers(List<String> alTaskUsers, String processId, String activityId) {
        String taskUsers = "";
        if (StringUtils.isNotBlank(activityId)) {
            UserService us = ServiceFactory.getUserService();
            List<User> users = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(alTaskUsers)) {
                for (String userName : alTaskUsers) {
                    // Unknown user names may add null entries, which the joining loop below skips.
                    users.add(us.getUser(userName));
                }
            } else {
                ActivityService as = ServiceFactory.getActivityService();
                // The activity's resource id wins. The assignment list is read only when no single
                // resource is set.
                ActivityEntity activity = (ActivityEntity) as.getActivity(processId, activityId, "assignments");
                String userName = activity.getResourceId();
                if (StringUtils.isEmpty(userName)) {
                    Set<ActivityAssignment> assignments = activity.getAssignments();
                    if (CollectionUtils.isNotEmpty(assignments)) {
                        for (ActivityAssignment activityAssignment : assignments) {
                            users.add(us.getUser(activityAssignment.getUserName()));
                        }
                    }
                } else {
                    users.add(us.getUser(userName));
                }
            }
            for (User user : users) {
                // Skipping nulls keeps unknown users from leaving empty slots or stray separators.
                if (user == null)
                    continue;
                // The first name is added without a separator, and later ones get ", " in front.
                // Two users give "Name One, Name Two".
                if (StringUtils.isBlank(taskUsers)) {
                    taskUsers = StringUtils.join(new String[]{taskUsers, user.getFullName()});
                } else {
                    taskUsers = StringUtils.join(new String[]{taskUsers, ", ", user.getFullName()});
                }
            }
        }
        return taskUsers;
    }

}
