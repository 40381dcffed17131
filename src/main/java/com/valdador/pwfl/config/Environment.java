package com.valdador.pwfl.config;

import com.valdador.pwfl.config.home.HomeDirectory;

import org.apache.log4j.Logger;

/**
 * Makes the configuration known to the rest of the JVM: an explicitly set home directory becomes
 * the system property {@link HomeDirectory#SYSTEM_PROPERTY}, so that configuration files can name
 * paths in it as ${plusworkflow.home}/... placeholders.
 */
public class Environment {

    private static final Logger log = Logger.getLogger(Environment.class);

    /**
     * Call this before anything resolves ${plusworkflow.home} placeholders.
     */
    public static void setupEnvironment(Config config) {
        HomeDirectory homeDirectory = config.getHomeDirectory();
        // A default home directory is not exported: the next start in this JVM would take it as
        // explicitly set.
        if (homeDirectory.isExplicitlySet()) {
            String location = homeDirectory.getLocation().toString();
            // System properties are JVM-wide, so other applications in the same JVM see this value
            // too.
            System.setProperty(HomeDirectory.SYSTEM_PROPERTY, location);
            log.info("System property " + HomeDirectory.SYSTEM_PROPERTY + " set to " + location);
        }
    }
}
