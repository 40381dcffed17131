package com.valdador.pwfl.database;

import com.valdador.pwfl.config.database.DatabaseConfig;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

/**
 * Builds the connection pools of a home-directory configuration: one each for the system, the
 * plugins and the process definitions (XPDL), all on the configured database. A pool connects when
 * it is built, so an unreachable database fails the start.
 */
public class ConnectionPoolFactory {

    public static HikariDataSource createSystemDataSource(DatabaseConfig config) {
        return create(config, "system", config.getSystemPoolSize());
    }

    public static HikariDataSource createPluginDataSource(DatabaseConfig config) {
        return create(config, "plugin", config.getPluginPoolSize());
    }

    public static HikariDataSource createXpdlDataSource(DatabaseConfig config) {
        return create(config, "xpdl", config.getXpdlPoolSize());
    }

    /**
     * All three pools share one connection and differ only in name and maximum size. The name
     * shows in the pool's logs and threads, so keep the three distinct.
     */
    private static HikariDataSource create(DatabaseConfig config, String poolName, int maximumPoolSize) {
        DatabaseConfig.Connection connection = config.connection();
        HikariConfig hikariConfig = new HikariConfig();
        hikariConfig.setPoolName(poolName);
        hikariConfig.setDriverClassName(connection.getType().driverClassName());
        hikariConfig.setJdbcUrl(connection.getConnectionUrl());
        hikariConfig.setUsername(connection.getUsername());
        hikariConfig.setPassword(connection.getPassword());
        hikariConfig.setMaximumPoolSize(maximumPoolSize);
        // Building from a config starts the pool at once and fails if the database cannot be
        // reached; the caller owns the pool and must close it.
        return new HikariDataSource(hikariConfig);
    }
}
