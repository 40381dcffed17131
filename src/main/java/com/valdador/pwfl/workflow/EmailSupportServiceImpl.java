/*
 * Supplies e-mail helpers for users. They check whether a user has an address, pick a
 * language-specific HTML template from the classpath, derive a user's locale from their settings,
 * and send a message built from a template with placeholder values filled in. Both sending and
 * validation load the default configuration from EmailConfigurationService and run it through the
 * same completeness check. As a result, a missing SMTP server, sender address or credentials fails
 * with EmailConfigurationException before any MailClient is built.
 */
package com.valdador.pwfl.workflow;

import com.talrarex.email.MailClient;
import com.valdador.pwfl.administration.email.configuration.DefaultConfigurationNotFoundException;
import com.valdador.pwfl.administration.email.configuration.EmailAuthenticationMethod;
import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;
import com.valdador.pwfl.administration.email.configuration.EmailConfigurationService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.administration.user.security.exception.EmailConfigurationException;
import com.valdador.pwfl.administration.user.security.service.EmailSupportService;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EmailSupportServiceImpl implements EmailSupportService {

	private static String EMAIL_TEMPLATE_EXTENSION = "html";

	@Autowired
	private EmailConfigurationService emailConfigurationService;

	@Override
	public boolean hasEmailAddress(User user) {
		// Whitespace-only addresses count as missing, because " " passes isNotEmpty but fails once
		// trimmed.
		return StringUtils.isNotEmpty(user.getEmail()) && StringUtils.isNotEmpty(user.getEmail().trim());
	}

	@Override
	public InputStream getEmailTemplate(String resourceName, Locale locale) {
		String lang = locale.getLanguage();
		// The localized file is tried first. For example, resourceName "welcome" with a Polish
		// locale tries "welcome_pl.html", then falls back to "welcome.html".
		Optional<InputStream> localizedTemplate = getResource(resourceName + "_" + lang + "." + EMAIL_TEMPLATE_EXTENSION);
		if (localizedTemplate.isPresent())
			return localizedTemplate.get();
	
		Optional<InputStream> defaultTemplate = getResource(resourceName + "." + EMAIL_TEMPLATE_EXTENSION);
		
		return defaultTemplate.get();
	}

	@Override
	public void validateEmailConfiguration() throws EmailConfigurationException {
		try {
			EmailConfiguration emailConfiguration = emailConfigurationService.getDefaultConfiguration();
			assertEmailConfigurationCorrect(emailConfiguration);
		} catch (DefaultConfigurationNotFoundException e) {
			// A missing default configuration is reported with the same exception type as an
			// incomplete one, so callers handle a single type.
			throw new EmailConfigurationException("Brak konfiguracji domyślnej");
		}

	}
	
	/**
	 * Resolved through Class.getResourceAsStream, so a name without a leading slash is looked up
	 * relative to this class's package. A missing resource becomes an empty Optional.
	 */
	private Optional<InputStream> getResource(String path) {
		return Optional.ofNullable(this.getClass().getResourceAsStream(path));
	}
	
	@Override
	public Locale getUserLocale(User user) {
		UserSettingsService userSettingsService = ServiceFactory.getUserSettingsService();
		String lang = userSettingsService.getSetting(user.getUserName(), UserSettingsService.UserSetting.LANGUAGE);
		// Falls back to English when the language setting is null or empty.
		return new Locale(StringUtils.defaultIfEmpty(lang,"en"));
	}

	@Override
	@SneakyThrows
	public void sendEmail(String emailAddress, String subject, InputStream emailTemplateStream, Map<String, String> params) {
		String content = IOUtils.toString(emailTemplateStream);
		for (Map.Entry<String, String> param : params.entrySet()) {
			// Each key is used as a regular expression and every match is replaced.
			// quoteReplacement keeps '$' and '\' in values literal.
			content = content.replaceAll(param.getKey(), Matcher.quoteReplacement(param.getValue()));
		}
		EmailConfiguration emailConfiguration = emailConfigurationService.getDefaultConfiguration();
		assertEmailConfigurationCorrect(emailConfiguration);
		MailClient mailClient = new MailClient(emailConfiguration);
		mailClient.setTryCount(1);
		mailClient.sendMessage(emailAddress, subject, content, true);

	}
	
	/**
	 * A server and a sender address are always required. PASSWORD authentication also needs both
	 * the SMTP user and the decrypted password. OAUTH needs an OAuth2 connection. Any other method
	 * needs nothing more.
	 */
	private void assertEmailConfigurationCorrect(EmailConfiguration emailConfiguration) {
		if (StringUtils.isBlank(emailConfiguration.getSmtpMailServer()) ||
				StringUtils.isBlank(emailConfiguration.getEmail())) {
			throw new EmailConfigurationException("Email configuration is incorrect");
		}

		if (emailConfiguration.getEmailAuthenticationMethod() == EmailAuthenticationMethod.PASSWORD &&
				(StringUtils.isBlank(emailConfiguration.getDecryptedUserPassword()) ||
						StringUtils.isBlank(emailConfiguration.getSmtpUser())
				)) {
			throw new EmailConfigurationException("Email configuration is incorrect. SMTP authentication is required");
		}
		if (emailConfiguration.getEmailAuthenticationMethod() == EmailAuthenticationMethod.OAUTH &&
				emailConfiguration.getOauth2Connection() == null) {
			throw new EmailConfigurationException("Email configuration is incorrect. SMTP authentication is required");
		}
	}
	


}
