package com.valdador.pwfl.database.dods;

import com.valdador.pwfl.config.database.DatabaseConfig;

/**
 * Holds the database configuration the workflow engine's data layer connects with, bound once at
 * start when the database comes from the home directory's configuration (not bound on the legacy
 * path, where the engine's configuration file names the database).
 */
public class SharkDataSourceConfig {

    private static DatabaseConfig databaseConfig;

    public static void bindDatabaseConfig(DatabaseConfig boundDatabaseConfig) {
        databaseConfig = boundDatabaseConfig;
    }

    /**
     * True only after a configuration was bound, which tells callers the home-directory path ran,
     * not the legacy one.
     */
    public static boolean isBound() {
        return databaseConfig != null;
    }
}
