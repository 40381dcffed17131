package com.valdador.pwfl.experimental;

import com.valdador.pwfl.config.home.HomeDirectory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * The experimental features switched on for this installation, read at start-up from
 * config/experimental.properties of the home directory laid over config-defaults/ on the
 * classpath: a feature is on when its name is set to true there (e.g. {@code ELASTIC=true}).
 * The home directory is the one the environment names ({@link HomeDirectory#SYSTEM_PROPERTY});
 * without it, or before {@link #initialize()}, every feature is off.
 */
public final class ExperimentalConfiguration {

    private static final Logger log = Logger.getLogger(ExperimentalConfiguration.class);

    static final String FILE = "experimental.properties";
    static final String DEFAULTS_LOCATION = "config-defaults/" + FILE;
    static final String HOME_LOCATION = "config/" + FILE;

    /**
     * Only initialize() writes this, by replacing the whole set. It is volatile so other threads
     * see the new set without locking.
     */
    private static volatile Set<ExperimentalFeature> enabledFeatures = Collections.emptySet();

    private ExperimentalConfiguration() {
    }

    /**
     * Reads the feature flags again, replacing those read before.
     */
    public static void initialize() throws IOException {
        // Defaults come first, and the home file then replaces only the keys it sets.
        Properties properties = PropertiesLoaderUtils.loadProperties(new ClassPathResource(DEFAULTS_LOCATION));
        String home = System.getProperty(HomeDirectory.SYSTEM_PROPERTY);
        if (home != null && !home.trim().isEmpty()) {
            Path file = Paths.get(home.trim()).resolve(HOME_LOCATION);
            if (Files.exists(file)) {
                PropertiesLoaderUtils.fillProperties(properties, new FileSystemResource(file.toFile()));
            }
        }
        Set<ExperimentalFeature> features = EnumSet.noneOf(ExperimentalFeature.class);
        for (ExperimentalFeature feature : ExperimentalFeature.values()) {
            // A missing key counts as off. The value is trimmed and case is ignored, so " TRUE "
            // is on and anything else is off.
            if (Boolean.parseBoolean(properties.getProperty(feature.name(), "").trim())) {
                features.add(feature);
            }
        }
        // The set is filled completely before it is published, so isEnabled never sees a
        // half-built set.
        enabledFeatures = Collections.unmodifiableSet(features);
        log.info("Experimental features on: " + features);
    }

    static boolean isEnabled(ExperimentalFeature feature) {
        return enabledFeatures.contains(feature);
    }
}
