package com.valdador.pwfl.config.logging;

/**
 * Where the Log4j configuration in use was read from.
 */
public enum Log4jConfigurationSource {

    /** The log4j2.xml file of the home directory's config folder. */
    HOME_DIRECTORY,

    /** The default log4j2.xml on the classpath. */
    DEFAULT_XML
}
