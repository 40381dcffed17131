package com.valdador.pwfl.database.shark;

import com.valdador.pwfl.config.database.DatabaseConfig;

import java.util.Properties;

/**
 * Writes the database connection of a {@link DatabaseConfig} into the workflow engine's
 * properties (the DatabaseManager.DB.sharkdb.* keys), over whatever the configuration files set.
 */
public class SharkDatabaseProperties {

    /**
     * Only keys of the engine database named sharkdb are written; all other properties stay as
     * they are.
     */
    static final String PREFIX = "DatabaseManager.DB.sharkdb.";
    static final String JDBC_DRIVER = PREFIX + "JdbcDriver";
    static final String URL = PREFIX + "Connection.Url";
    static final String USER = PREFIX + "Connection.User";
    static final String PASSWORD = PREFIX + "Connection.Password";

    /**
     * Call after the configuration files are loaded into the properties, since these values must
     * win over theirs.
     */
    public static void init(Properties sharkProperties, DatabaseConfig databaseConfig) {
        DatabaseConfig.Connection connection = databaseConfig.connection();
        put(sharkProperties, JDBC_DRIVER, connection.getType().driverClassName());
        put(sharkProperties, URL, connection.getConnectionUrl());
        put(sharkProperties, USER, connection.getUsername());
        put(sharkProperties, PASSWORD, connection.getPassword());
    }

    /** A value that is not set (e.g. no password) removes the key, so no file value is left in its place. */
    private static void put(Properties properties, String key, String value) {
        if (value == null) {
            properties.remove(key);
        }
        else {
            properties.setProperty(key, value);
        }
    }
}
