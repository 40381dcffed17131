/*
 * Static helpers that fetch mail settings from Spring beans. get returns a javax.mail Session and
 * falls back to an empty one when the EmailService cannot provide it. from and fromPersonal read
 * the sender from the default email configuration.
 */
package com.talrarex.email;

import com.valdador.pwfl.administration.email.EmailService;
import com.valdador.pwfl.administration.email.configuration.DefaultConfigurationNotFoundException;
import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;
import com.valdador.pwfl.administration.email.configuration.EmailConfigurationService;
import com.valdador.pwfl.util.SpringContext;

import java.util.Properties;

import javax.mail.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

@Deprecated
public class DefaultMailSession {

    private static final Logger logger = LoggerFactory.getLogger(DefaultMailSession.class);

    /**
     * Any exception, including a missing bean, is logged and answered with a Session built from
     * empty Properties; callers never get null or an exception from this method.
     */
    public static Session get() {
        try {
            EmailService emailService = SpringContext.getBean(EmailService.class);
            return emailService.getSession();
        } catch (Exception e) {
            logger.error("Wystąpił błąd podczas tworzenia sesji", e);
            Properties properties = new Properties();
            return Session.getInstance(properties);
        }
    }

    /**
     * Prefers the configured email. When it has no text, the mail user and mail server are joined
     * with "@", but only if both have text; otherwise the blank or null value is returned
     * unchanged.
     */
    public static String from() throws DefaultConfigurationNotFoundException {
        EmailConfigurationService emailConfigurationService = SpringContext.getBean(EmailConfigurationService.class);
        EmailConfiguration emailConfiguration = emailConfigurationService.getDefaultConfiguration();
        String email = emailConfiguration.getEmail();

        if (!StringUtils.hasText(email)) {
            String fromUser = emailConfiguration.getMailUser();
            String fromMailServer = emailConfiguration.getMailServer();
            if (StringUtils.hasText(fromUser) && StringUtils.hasText(fromMailServer)) {
                email = fromUser + "@" + fromMailServer;
            }
        }
        return email;
    }

    public static String fromPersonal() throws DefaultConfigurationNotFoundException {
        EmailConfigurationService emailConfigurationService = SpringContext.getBean(EmailConfigurationService.class);
        // A DefaultConfigurationNotFoundException from getDefaultConfiguration propagates to the
        // caller, as in from.
        return emailConfigurationService.getDefaultConfiguration().getSourceAddress();
    }

}
