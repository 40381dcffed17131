/*
 * Turns the merged database properties into a DatabaseConfig once, in the constructor. Every key
 * is read through value(), so blank entries count as unset, and a bad or missing required entry
 * makes construction throw.
 */
package com.valdador.pwfl.config.database;

import java.util.Properties;

import lombok.Getter;

import org.springframework.util.StringUtils;

/**
 * The database settings of the configuration (database.properties), read into a
 * {@link DatabaseConfig}. Blank values count as not set.
 */
public class DatabaseProperties {

    static final String TYPE = "database.type";
    static final String HOST = "database.host";
    static final String PORT = "database.port";
    static final String NAME = "database.name";
    static final String USERNAME = "database.username";
    static final String PASSWORD = "database.password";
    static final String EMBEDDED_ENABLED = "database.embedded.enabled";
    static final String SYSTEM_POOL_SIZE = "database.pool.system.size";
    static final String PLUGIN_POOL_SIZE = "database.pool.plugin.size";
    static final String XPDL_POOL_SIZE = "database.pool.xpdl.size";

    @Getter
    private final DatabaseConfig databaseConfig;

    public DatabaseProperties(Properties properties) {
        // database.type is required and may be in any case, e.g. "postgresql" becomes POSTGRESQL;
        // an unknown or unset type makes construction fail.
        DatabaseConfig.Type type = DatabaseConfig.Type.valueOf(value(properties, TYPE).toUpperCase());
        String port = value(properties, PORT);
        DatabaseConfig.Connection connection = new DatabaseConfig.Connection(
                type,
                value(properties, HOST),
                port == null ? type.defaultPort() : Integer.parseInt(port),
                value(properties, NAME),
                value(properties, USERNAME),
                value(properties, PASSWORD));
        // All three pool sizes must be set to whole numbers. Embedded mode is on only for "true",
        // in any case; if unset, it is off.
        databaseConfig = new DatabaseConfig(
                connection,
                new DatabaseConfig.Embedded(Boolean.parseBoolean(value(properties, EMBEDDED_ENABLED))),
                Integer.parseInt(value(properties, SYSTEM_POOL_SIZE)),
                Integer.parseInt(value(properties, PLUGIN_POOL_SIZE)),
                Integer.parseInt(value(properties, XPDL_POOL_SIZE)));
    }

    /**
     * Trims the value; a missing or blank value becomes null.
     */
    private static String value(Properties properties, String key) {
        String value = properties.getProperty(key);
        return StringUtils.hasText(value) ? value.trim() : null;
    }
}
