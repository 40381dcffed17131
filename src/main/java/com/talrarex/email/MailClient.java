/*
 * Builds a JavaMail session, either from explicit parameters or from an EmailConfiguration, and
 * sends plain, HTML or multipart messages through it, writing each outcome to an AuditEmail
 * record. The class is its own Authenticator: the session calls back into
 * getPasswordAuthentication for the credentials fixed at construction. The array sendMessage
 * retries up to tryCount times with random pauses, through BufferedMailSender when that is enabled
 * and through Transport otherwise. The attachment and prebuilt-message variants send once through
 * Transport. Audit context setters must be called before a send, because each send copies them
 * into a new AuditEmail, and checkInbox reuses the same session's POP3 store.
 */
package com.talrarex.email;

import com.talrarex.email.buffer.BufferedMailSender;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.email.configuration.EmailAuthenticationMethod;
import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;
import com.valdador.pwfl.administration.email.configuration.EmailConfigurationService;
import com.valdador.pwfl.administration.email.oauth.OAuth2Service;
import com.valdador.pwfl.administration.email.oauth.connection.ConnectionRefreshException;
import com.valdador.pwfl.administration.email.oauth.connection.OAuth2Connection;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.logging.LoggerOutputStream;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class MailClient extends Authenticator
{
	/**
	 * The field initializer runs on every construction, so even the parameter constructors need a
	 * SpringContext able to supply OAuth2Service, although only postConstruct's OAUTH branch uses
	 * it.
	 */
	private OAuth2Service oAuth2Service = SpringContext.getBean(OAuth2Service.class);

	/** logger */
	public static Logger log = LoggerFactory.getLogger(MailClient.class);

	/**
	 * Bit flags for checkInbox's mode argument; SHOW_AND_CLEAR is 1 | 2 = 3, so both bits test
	 * true.
	 */
	public static final int SHOW_MESSAGES = 1;
	public static final int CLEAR_MESSAGES = 2;
	public static final int SHOW_AND_CLEAR = SHOW_MESSAGES | CLEAR_MESSAGES;
	/**
	 * Read once when the class is initialized; each constructor reads its timeout separately when
	 * it builds its own properties.
	 */
	public static final String TIMEOUT = SystemProperties.getLong(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_TIMEOUT).toString();

	// mail variables
	protected String from;
	/**
	 * Display name for the From header; when blank, the From header holds only the Email address.
	 */
	private String sSourceAddress;
	/**
	 * Stays null when no SMTP user can be found; hasSession reports this and the array sendMessage
	 * checks it before sending.
	 */
	protected Session session;
	/**
	 * Handed to JavaMail whenever the session asks this Authenticator for credentials.
	 */
	protected PasswordAuthentication authentication;
	/**
	 * Address placed in the From header, unlike from, which is user@host and appears only in log
	 * lines.
	 */
	protected String Email;
	/**
	 * Copied into every audit record as the user name.
	 */
	private String user;

	// audit variables
	private String processId;
	private String processInstanceId;
	private String processInstanceName;
	private String activityId;
	private String activityInstanceId;
	private String scheduledTaskName;

	/**
	 * Attempt limit for the array sendMessage; with 6, a message that always fails waits through 5
	 * pauses of 4 to 13 seconds each before the final error.
	 */
	protected Integer tryCount = 6;

	// Simple constructor: the same user and host for incoming and outgoing mail, SMTP on port 25 without authentication.
	public MailClient(String user, String password, String host)
	{
		// Example: ("u", "pw", "h") gives from "u@h", an empty Email and port 25; SMTP auth is
		// "false", so the SSL and STARTTLS flags are never examined.
		this(user, user, password, host, host, "25", "false", false, "", "false", "false");
	}

	// Complex constructor allowing clients to pass their own values for mail
	// session.
	public MailClient(String user, String smtpuser, String password, String host, String outhost, String sSMTPPort, String sSMTPAuth, boolean debug, String sEmail, String sUseSsl, String sStartTls)
	{
		this.user = user;
		// Used only for log output; the From header comes from Email.
		from = user + '@' + host;
		this.Email = sEmail;
		log.info(this.Email + " " + user + " " + smtpuser + " " + host + " " + outhost + " " + from + " " + debug + " " + sSMTPPort);

		// An empty or null smtpuser falls back to user, so the login name and the mailbox name
		// match unless the caller sets them apart.
		if(smtpuser == null || smtpuser.compareToIgnoreCase("") == 0){
			smtpuser = user;
		}
		authentication = new PasswordAuthentication(smtpuser, password);

		Properties props = new Properties();
		// Only a null user leaves smtpuser null here; no session is then built, and sendMessage
		// just logs a warning.
		if(smtpuser != null){
			props.put("mail.user", smtpuser);
			// Properties rejects null values, so a null password, host, Email or port throws
			// NullPointerException here.
			props.put("mail.password", password);
			props.put("mail.host", outhost);
			props.put("mail.smtp.submitter", this.Email);
			props.put("mail.debug", debug ? "true" : "false");
			// The store settings serve only checkInbox; sending always goes over SMTP.
			props.put("mail.store.protocol", "pop3");
			props.put("mail.transport.protocol", "smtp");
			props.put("mail.smtp.port", sSMTPPort);
			props.put("mail.pop.port", "110");
			// The same value, in milliseconds, limits both connecting and each socket read.
			String timeout = SystemProperties.getLong(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_TIMEOUT).toString();
			props.put("mail.smtp.connectiontimeout", timeout);
			props.put("mail.smtp.timeout", timeout);

			// compareToIgnoreCase(...) == 0 is case-insensitive equality, so "TRUE" also counts;
			// SSL and STARTTLS take effect only when auth is on.
			if(sSMTPAuth.compareToIgnoreCase("true") == 0) {
				props.put("mail.smtp.auth", "true");

				if(sUseSsl.compareToIgnoreCase("true") == 0){
					// Implicit SSL through a socket factory on the SMTP port; with fallback false,
					// a failed SSL handshake is not retried in plain text.
					props.put("mail.smtp.socketFactory.port", sSMTPPort);
					props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
					props.put("mail.smtp.socketFactory.fallback", "false");
				}
				if(sStartTls.compareToIgnoreCase("true") == 0) {
					props.put("mail.smtp.starttls.enable", "true");
					// STARTTLS upgrades the plain connection and is limited to TLSv1.2.
					props.put("mail.smtp.ssl.protocols", "TLSv1.2");
				}
			}

			// Passing this registers the Authenticator; getInstance gives each client its own
			// session rather than the shared default one.
			session = Session.getInstance(props, this);
			

			// A system parameter can force debug output even when the caller passed false.
			boolean forcedDebug = SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_DEBUG);
			if (debug || forcedDebug) {
				// Sends JavaMail's protocol trace to this class's logger instead of standard
				// output.
				session.setDebugOut(new PrintStream(new LoggerOutputStream(log)));
				session.setDebug(true);
			}
		}
	}

	/**
	 * Takes its settings from the configuration that EmailConfigurationService marks as default.
	 */
	public MailClient()
	{
		EmailConfigurationService emailConfigurationService = SpringContext.getBean(EmailConfigurationService.class);
		postConstruct(emailConfigurationService.getDefaultConfiguration());
	}

	public MailClient(EmailConfiguration emailConfiguration) throws ConnectionRefreshException
	{
		this.postConstruct(emailConfiguration);
	}

	/**
	 * Maps an EmailConfiguration onto the same session properties as the parameter constructor,
	 * with three differences: the timeout comes from the configuration, the password stays out of
	 * the properties, and OAuth can be chosen.
	 */
	private void postConstruct(EmailConfiguration emailConfiguration)
	{

		this.user = emailConfiguration.getMailUser();
		this.from = emailConfiguration.getMailUser() + '@' + emailConfiguration.getSmtpMailServer();
		this.Email = emailConfiguration.getEmail();
		this.sSourceAddress = emailConfiguration.getSourceAddress();

		// A blank SMTP user falls back to the mail user further down, as in the parameter
		// constructor.
		String authenticationUser = emailConfiguration.getSmtpUser();
		String authenticationPassword = null;
		// Only OAUTH and PASSWORD supply a secret; any other method leaves the password null.
		switch (emailConfiguration.getEmailAuthenticationMethod())
		{
			case OAUTH:
				// Pobieramy aktualne parametry polaczenia OAuth i ustawiamy
				// access token jako haslo
				OAuth2Connection connection = oAuth2Service.getActiveConnection(emailConfiguration.getOauth2Connection());
				// The token is fetched once, so the credentials keep the token that was current
				// when the client was built.
				authenticationPassword = connection.getAccessToken();
				break;

			case PASSWORD:
				authenticationPassword = emailConfiguration.getDecryptedUserPassword();
				break;

			default:
				break;
		}
		if (StringUtils.isBlank(authenticationUser))
		{
			authenticationUser = emailConfiguration.getMailUser();
		}

		this.authentication = new PasswordAuthentication(authenticationUser, authenticationPassword);

		Properties props = new Properties();
		// With a blank user no properties are set and session stays null.
		if (StringUtils.isNotBlank(authenticationUser))
		{
			props.put("mail.user", authenticationUser);
			props.put("mail.host", emailConfiguration.getSmtpMailServer());
			props.put("mail.smtp.submitter", this.Email);
			props.put("mail.debug", emailConfiguration.getDebug() ? "true" : "false");
			props.put("mail.store.protocol", "pop3");
			props.put("mail.transport.protocol", "smtp");
			props.put("mail.smtp.port", emailConfiguration.getSmtpPortNumber());
			props.put("mail.pop.port", "110");
			// The timeout comes from the configuration here instead of the system parameter.
			String timeout = String.valueOf(emailConfiguration.getTimeout());
			props.put("mail.smtp.connectiontimeout", timeout);
			props.put("mail.smtp.timeout", timeout);

			// Every method except NONE turns on SMTP authentication.
			if (emailConfiguration.getEmailAuthenticationMethod() != EmailAuthenticationMethod.NONE)
			{
				props.put("mail.smtp.auth", "true");

				if (emailConfiguration.getUseSSL())
				{
					props.put("mail.smtp.socketFactory.port", emailConfiguration.getSmtpPortNumber());
					props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
					props.put("mail.smtp.socketFactory.fallback", "false");
				}
				if (emailConfiguration.getUseStartTLS())
				{
					props.put("mail.smtp.starttls.enable", "true");
					props.put("mail.smtp.ssl.protocols", "TLSv1.2");
				}

				if (emailConfiguration.getEmailAuthenticationMethod() == EmailAuthenticationMethod.OAUTH)
				{
					// Tells JavaMail to send the password as an OAuth2 bearer token instead of a
					// plain login.
					props.put("mail.smtp.auth.mechanisms", "XOAUTH2");
				}

			}
			this.session = Session.getInstance(props, this);

			boolean forcedDebug = SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_DEBUG);
			if (emailConfiguration.getDebug() || forcedDebug)
			{
				session.setDebugOut(new PrintStream(new LoggerOutputStream(log)));
				this.session.setDebug(true);
			}

		}
	}

	/**
	 * JavaMail callback; it returns the same credentials object each time.
	 */
	public PasswordAuthentication getPasswordAuthentication()
	{
		return authentication;
	}

	/**
	 * Sends a message to TO recipient with string content
	 * 
	 * @param to
	 * @param subject
	 * @param content
	 * @param html
	 * @throws MessagingException
	 * @throws UnsupportedEncodingException
	 */
	public void sendMessage(String to, String subject, String content, boolean html) throws MessagingException, UnsupportedEncodingException
	{
		// Null cc and bcc are skipped by addRecipients.
		sendMessage(new String[]{to}, null, null, subject, content, html);
	}

	/**
	 * Sends a message to TO, CC, BCC list with string content
	 * 
	 * @param to
	 * @param cc
	 * @param bcc
	 * @param subject
	 * @param content
	 * @param html
	 * @throws MessagingException
	 * @throws UnsupportedEncodingException
	 */
	public void sendMessage(String[] to, String[] cc, String[] bcc, String subject, String content, boolean html) throws MessagingException, UnsupportedEncodingException
	{
		// With no session the method logs and returns normally, so the caller gets no exception
		// and no audit entry is written.
		if(session != null){
			Date started = new Date();
	
			log.info("SENDING message from " + this.Email + " to " + String.join(", ", to));
			log.info("SENDING copy to " + Arrays.toString(cc));
			log.info("SENDING as hidden copy to " + Arrays.toString(bcc));
	
			MimeMessage msg = new MimeMessage(session);
	
			// HTML is declared UTF-8 here; plain text goes through setText.
			if(html){
					msg.setContent(content, "text/html; charset=UTF-8");
			} else {
				msg.setText(content);
			}
	
			if (StringUtils.isBlank(sSourceAddress)) {
				msg.setFrom(new InternetAddress(this.Email));
			}else {
				// The personal-name constructor can throw UnsupportedEncodingException, which this
				// method passes on to the caller.
				msg.setFrom(new InternetAddress(this.Email, sSourceAddress));
			}
	
			// Each element is parsed as an address list, so one string may carry several
			// comma-separated addresses.
			addRecipients(msg, Message.RecipientType.TO, to);
			addRecipients(msg, Message.RecipientType.CC, cc);
			addRecipients(msg, Message.RecipientType.BCC, bcc);
	
			msg.setSubject(subject,"UTF-8");
			msg.setSentDate(new Date());
	
			// Built once per send, so context set after this point does not reach this message's
			// audit.
			AuditEmail auditEmail = getAuditEmail();
			String errorMessage = "";
	
			// Trace with tryCount 3: a failure at i=0 or i=1 sleeps 4 + nextInt(10) seconds (4 to
			// 13); a failure at i=2 keeps its text for the audit, and the check below then throws.
			for (int i = 0; i < tryCount; i++) {
				try {
					// When the buffered sender is enabled, a successful call may mean only that
					// the message was handed to it.
					BufferedMailSender sender = BufferedMailSender.getInstance();
					if (sender.enabled()) {
						sender.send(msg);
					} else {
						Transport.send(msg);
					}
					// Leaving the loop here skips the limit check, so a success even on the last
					// attempt falls through to the success audits.
					break;
				} catch (MessagingException me) {
					log.error(me.getMessage(), me);
					if (i < tryCount - 1) {
						Random random = new Random();
						try {
							// An interrupted pause is logged and the next attempt starts at once.
							TimeUnit.SECONDS.sleep(random.nextInt(10) + 4);
						} catch (InterruptedException ie) {
							log.error(ie.getMessage(), ie);
						}
					} else {
						log.error("Failed to send message from: " + this.from + " to: " + Arrays.toString(to) + " in " + tryCount + " attempts.");
						errorMessage = me.getMessage();
					}
				}
				// Reached after the last attempt only when it failed, because a success breaks out
				// first.
				if(i == tryCount - 1) {
					auditEmail.logAudit(started, false, to, subject, errorMessage);
					auditEmail.logAudit(started, false, cc, subject, errorMessage);
					auditEmail.logAudit(started, false, bcc, subject, errorMessage);
					// The cause stays in the log and the audit; the thrown exception carries only
					// a generic text.
					throw new MessagingException("Failed to send message due to the attempt limit.");
				}
			}
	
			// Each recipient list is audited separately.
			auditEmail.logAudit(started, true, to, subject, "");
			auditEmail.logAudit(started, true, cc, subject, "");
			auditEmail.logAudit(started, true, bcc, subject, "");
		} else {
			log.warn("Session is null. Can't send email to:"+Arrays.toString(to));
		}
	}

	/**
	 * Sends as plain text.
	 */
	public void sendMessage(String to, String subject, String content, String[] asFilePaths, String[] asFileNames) throws MessagingException
	{
		this.sendMessage(to, subject, content, asFilePaths, asFileNames, false);
	}
	
	/**
	 * Sends a message to TO reciever with string content from <em>content</em>
	 * and attachments from files <em>asFilePaths</em> under names
	 * <em>asFileNames</em>
	 * 
	 * @param to
	 * @param subject
	 * @param content
	 * @param asFilePaths
	 * @param asFileNames
	 * @param isHtml
	 * @throws MessagingException
	 */
	public void sendMessage(String to, String subject, String content, String[] asFilePaths, String[] asFileNames, boolean isHtml) throws MessagingException
	{
		this.sendMessage(new String[]{to}, null, null, subject, content, asFilePaths, asFileNames, isHtml);
	}

	/**
	 * Sends a message to TO reciever with string content from <em>content</em>
	 * and attachments from files <em>asFilePaths</em> under names
	 * <em>asFileNames</em>
	 * 
	 * @param to
	 * @param cc
	 * @param bcc
	 * @param subject
	 * @param content
	 * @param asFilePaths
	 * @param asFileNames
	 * @param isHtml
	 * @throws MessagingException
	 */
	public void sendMessage(String[] to, String[] cc, String[] bcc, String subject, String content, String[] asFilePaths, String[] asFileNames, boolean isHtml) throws MessagingException
	{
		// Unlike the array text method, this path checks for no session, makes one attempt with no
		// retry, bypasses BufferedMailSender and audits only the TO list.
		Date started = new Date();

		log.info("SENDING2 message from " + this.Email + " to " + Arrays.toString(to));
		log.info("SENDING2 copy to " + Arrays.toString(cc));
		log.info("SENDING2 as hidden copy to " + Arrays.toString(bcc));

		MimeMessage msg = this.createMimeMessage(to, cc, bcc, subject, content, asFilePaths, asFileNames, isHtml);

		AuditEmail auditEmail = getAuditEmail();
		try
		{
			Transport.send(msg);
			auditEmail.logAudit(started, true, to, subject, "");
		}
		catch (Exception e)
		{
			auditEmail.logAudit(started, false, to, subject, e.getMessage());
			// Rethrowing the broad Exception compiles because Java's precise rethrow sees that the
			// try block throws only MessagingException and unchecked exceptions.
			throw e;
		}
	}

	/**
	 * The audit gets the recipients as one string, e.g. "[a@x, b@y]", or "null" when the message
	 * has no TO header.
	 */
	public void sendMessage(MimeMessage mimeMessage) throws MessagingException
	{
		Date started = new Date();

		log.info("SENDING2 message from " + this.Email + " to " + Arrays.toString(mimeMessage.getRecipients(Message.RecipientType.TO)));
		log.info("SENDING2 copy to " + Arrays.toString(mimeMessage.getRecipients(Message.RecipientType.CC)));
		log.info("SENDING2 as hidden copy to " + Arrays.toString(mimeMessage.getRecipients(Message.RecipientType.BCC)));

		AuditEmail auditEmail = getAuditEmail();
		try
		{
			Transport.send(mimeMessage);
			auditEmail.logAudit(started, true, Arrays.toString(mimeMessage.getRecipients(Message.RecipientType.TO)), mimeMessage.getSubject(), "");
		}
		catch (Exception e)
		{
			auditEmail.logAudit(started, false, Arrays.toString(mimeMessage.getRecipients(Message.RecipientType.TO)), mimeMessage.getSubject(), e.getMessage());
			throw e;
		}
	}

	/**
	 * Builds a multipart message whose first part is the body, followed by one attachment per file
	 * path; asFileNames must be at least as long as asFilePaths, since both are read at the same
	 * index.
	 */
	public MimeMessage createMimeMessage(String[] to, String[] cc, String[] bcc, String subject, String content, String[] asFilePaths, String[] asFileNames, boolean isHtml) throws MessagingException
	{
		MimeMessage msg = new MimeMessage(session);

		addRecipients(msg, Message.RecipientType.TO, to);
		addRecipients(msg, Message.RecipientType.CC, cc);
		addRecipients(msg, Message.RecipientType.BCC, bcc);

		msg.setSubject(subject,"UTF-8");

		BodyPart messageBodyPart = new MimeBodyPart();
		if (isHtml)
		{
				messageBodyPart.setContent(content, "text/html; charset=UTF-8");
		}
		else
		{
			messageBodyPart.setText(content);
		}
		Multipart multipart = new MimeMultipart();
		multipart.addBodyPart(messageBodyPart);

		for (int i = 0; i < asFilePaths.length; i++)
		{

			messageBodyPart = new MimeBodyPart();
			// FileDataSource opens the file only when the message content is read, so a missing
			// file fails at send time, not here.
			DataSource source = new FileDataSource(asFilePaths[i]);
			messageBodyPart.setDataHandler(new DataHandler(source));
			messageBodyPart.setFileName(asFileNames[i]);

			multipart.addBodyPart(messageBodyPart);

		}
		// A bad From address or encoding is only logged, so the message is returned without a From
		// set here.
		try {
			if (StringUtils.isBlank(sSourceAddress)) {
				msg.setFrom(new InternetAddress(this.Email));
			}else {
				msg.setFrom(new InternetAddress(this.Email, sSourceAddress));
			}
		} catch (UnsupportedEncodingException | AddressException e) {
			log.error(e.getMessage(), e);
		}
		// The multipart replaces any content, so the order relative to the body-part setup does
		// not matter.
		msg.setContent(multipart);

		msg.setSentDate(new Date());

		return msg;
	}

	/**
	 * A null array adds nothing, so callers may pass null for unused recipient kinds.
	 */
	private void addRecipients(MimeMessage msg, Message.RecipientType recipientType, String[] values) throws MessagingException
	{
		if ( values != null)
		{
			for (int i = 0; i < values.length; i++)
			{
				msg.addRecipients(recipientType, values[i]);
			}
		}
	}

	// Checks the inbox, outputs a short summary, and can delete all messages.
	public void checkInbox(int mode) throws MessagingException, IOException
	{
		// Mode 0 returns before connecting; other values are read as bit flags.
		if(mode == 0){
			return;
		}
		boolean show = (mode & SHOW_MESSAGES) > 0;
		boolean clear = (mode & CLEAR_MESSAGES) > 0;
		// Example: mode 3 gives "Show and Clear", mode 2 gives "Clear".
		String action = (show ? "Show" : "") + (show && clear ? " and " : "") + (clear ? "Clear" : "");
		log.info(action + " INBOX for " + this.from);

		// The store uses the session's pop3 protocol and connects with mail.host, mail.user and
		// this Authenticator's credentials.
		Store store = session.getStore();
		store.connect();
		Folder root = store.getDefaultFolder();

		Folder inbox = root.getFolder("inbox");
		inbox.open(Folder.READ_WRITE);

		Message[] msgs = inbox.getMessages();

		if (msgs.length == 0 && show)
			log.info("No messages in inbox");

		for (int i = 0; i < msgs.length; i++)
		{
			MimeMessage msg = (MimeMessage) msgs[i];
			if (show)
			{
				// Only the first From address is logged.
				log.info("    From: " + msg.getFrom()[0]);
				log.info(" Subject: " + msg.getSubject());
				// getContent returns a String for text parts and an object such as a Multipart
				// otherwise, so the log may show only that object's string form.
				log.info(" Content: " + msg.getContent());
			}
			if (clear)
			{
				// The DELETED flag only marks the message; it is removed when the folder is closed
				// with expunge.
				msg.setFlag(Flags.Flag.DELETED, true);
			}
		}
		// Passing true expunges every flagged message; a failure before this line leaves the
		// folder and store open.
		inbox.close(true);
		store.close();
	}
	
	/**
	 * Sets the source address.
	 *
	 * @param sourceAddress the new source address
	 */
	public void setSourceAddress(String sourceAddress) {
		this.sSourceAddress = sourceAddress;
	}

	/**
	 * Each call gives a new AuditEmail holding the audit fields and the user as they are right
	 * now.
	 */
	private AuditEmail getAuditEmail()
	{
		AuditEmail auditEmail = new AuditEmail();
		auditEmail.setActivityId(activityId);
		auditEmail.setActivityInstanceId(activityInstanceId);
		auditEmail.setProcessId(processId);
		auditEmail.setProcessInstanceId(processInstanceId);
		auditEmail.setProcessInstanceName(processInstanceName);
		auditEmail.setScheduledTaskName(scheduledTaskName);
		auditEmail.setUserName(user);
		return auditEmail;

	}

	/**
	 * False when the constructors found no SMTP user.
	 */
	public boolean hasSession() {
		return session != null;
	}

	public Session getSession() {
		return session;
	}

	public String getUser() {
		return user;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public void setProcessInstanceId(String processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public void setProcessInstanceName(String processInstanceName) {
		this.processInstanceName = processInstanceName;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public void setActivityInstanceId(String activityInstanceId) {
		this.activityInstanceId = activityInstanceId;
	}

	public void setScheduledTaskName(String scheduledTaskName) {
		this.scheduledTaskName = scheduledTaskName;
	}

	/**
	 * Read only by the array sendMessage; the attachment and prebuilt-message variants always try
	 * once.
	 */
	public Integer getTryCount() { return tryCount; }

	/**
	 * Must be at least 1 for a send to be attempted; 1 means a single attempt with no pause.
	 */
	public void setTryCount(Integer tryCount) { this.tryCount = tryCount; }
	
}
