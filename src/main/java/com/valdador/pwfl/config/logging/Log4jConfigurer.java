package com.valdador.pwfl.config.logging;

import com.valdador.pwfl.config.home.HomeDirectory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Configures Log4j 2 at start: from the log4j2.xml file of the home directory's config folder when
 * there is one, otherwise from the default log4j2.xml on the classpath. The logger levels saved in
 * the config folder's loggers.properties (logger name = level) are laid over that configuration
 * once the plugins, whose loggers they may name, have started.
 */
public class Log4jConfigurer {

    static final String HOME_CONFIGURATION_FILE = "config/log4j2.xml";
    static final String DEFAULT_CONFIGURATION_FILE = "/log4j2.xml";
    static final String SAVED_LOGGERS_FILE = "config/loggers.properties";

    /**
     * Static so the later call to loadSavedLoggersConfiguration finds it; it stays null until
     * configure runs.
     */
    private static HomeDirectory configuredHomeDirectory;

    public static Log4jConfigurationSource configure(HomeDirectory homeDirectory) throws URISyntaxException {
        // Set before either branch, so saved levels load even when the home has no log4j2.xml.
        configuredHomeDirectory = homeDirectory;
        Path homeConfiguration = homeDirectory.path(HOME_CONFIGURATION_FILE);
        if (Files.isRegularFile(homeConfiguration)) {
            Configurator.reconfigure(homeConfiguration.toUri());
            return Log4jConfigurationSource.HOME_DIRECTORY;
        }
        // The default file must be on the classpath. Otherwise getResource returns null and toURI
        // throws NullPointerException.
        Configurator.reconfigure(Log4jConfigurer.class.getResource(DEFAULT_CONFIGURATION_FILE).toURI());
        return Log4jConfigurationSource.DEFAULT_XML;
    }

    /**
     * Sets the levels saved in the home directory's loggers.properties; does nothing when Log4j was
     * not configured from a home directory or the file does not exist.
     */
    public static void loadSavedLoggersConfiguration() throws IOException {
        if (configuredHomeDirectory == null) {
            return;
        }
        Path savedLoggers = configuredHomeDirectory.path(SAVED_LOGGERS_FILE);
        if (!Files.isRegularFile(savedLoggers)) {
            return;
        }
        Properties levels = new Properties();
        try (InputStream input = Files.newInputStream(savedLoggers)) {
            // Properties.load reads the stream as ISO-8859-1, so other characters in logger names
            // must be escaped.
            levels.load(input);
        }
        for (String loggerName : levels.stringPropertyNames()) {
            // The value is trimmed because Properties keeps a value's trailing spaces.
            // Level.toLevel turns an unknown name into DEBUG instead of failing.
            Configurator.setLevel(loggerName, Level.toLevel(levels.getProperty(loggerName).trim()));
        }
    }
}
