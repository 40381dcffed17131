package com.valdador.pwfl.config.home;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.ServletContext;

import org.springframework.util.StringUtils;

/**
 * The application's home directory: the folder that holds its configuration (config/) and the
 * files it keeps itself. It is set explicitly by the system property or environment variable or
 * web.xml context parameter below, in that order; otherwise a default folder in the user's home is
 * used and the application keeps its legacy configuration.
 */
public class HomeDirectory {

    public static final String SYSTEM_PROPERTY = "plusworkflow.home";
    public static final String ENVIRONMENT_VARIABLE = "PLUSWORKFLOW_HOME";
    /**
     * The context parameter has the same name as the system property but is read from web.xml.
     */
    public static final String CONTEXT_PARAMETER = "plusworkflow.home";
    static final String DEFAULT_FOLDER = ".plusworkflow";

    /**
     * How the location of the home directory was found.
     */
    public enum Strategy {
        SYSTEM_PROPERTY,
        ENVIRONMENT_VARIABLE,
        CONTEXT_PARAMETER,
        DEFAULT
    }

    private final Path location;
    private final boolean explicitlySet;

    public HomeDirectory(Path location, boolean explicitlySet) {
        // Made absolute against the working directory and normalized, so "./x/../home" and "home"
        // give the same location.
        this.location = location.toAbsolutePath().normalize();
        this.explicitlySet = explicitlySet;
    }

    public static HomeDirectoryResult resolve(ServletContext servletContext) {
        // In the order of the explicit strategies of the enum.
        String[] explicitLocations = {
                System.getProperty(SYSTEM_PROPERTY),
                System.getenv(ENVIRONMENT_VARIABLE),
                servletContext.getInitParameter(CONTEXT_PARAMETER) };
        // Index i maps to Strategy.values()[i], so the array must follow the order of the enum's
        // first three constants.
        for (int i = 0; i < explicitLocations.length; i++) {
            // Blank values fall through to the next source. The chosen value is trimmed.
            if (StringUtils.hasText(explicitLocations[i])) {
                return new HomeDirectoryResult(new HomeDirectory(Paths.get(explicitLocations[i].trim()), true),
                        Strategy.values()[i]);
            }
        }
        // Not explicitly set, so the application keeps its legacy configuration and the location
        // is not exported.
        return new HomeDirectoryResult(new HomeDirectory(Paths.get(System.getProperty("user.home"), DEFAULT_FOLDER), false),
                Strategy.DEFAULT);
    }

    public Path getLocation() {
        return location;
    }

    public boolean isExplicitlySet() {
        return explicitlySet;
    }

    /**
     * A path inside the home directory, e.g. "config/PlusWorkflow.conf".
     */
    public Path path(String relativePath) {
        // A relative argument resolves under the home. An absolute argument is returned unchanged.
        return location.resolve(relativePath);
    }
}
