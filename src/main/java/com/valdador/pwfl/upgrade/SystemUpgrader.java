package com.valdador.pwfl.upgrade;

import com.valdador.pwfl.database.DataSourceFactory;

import java.sql.Connection;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * Brings the system database to the schema this version needs. Before the engine and the Spring
 * context start, the application's tables are created from the schema script; a current schema is
 * left as it is. After they start, the upgrades that need the engine and the context run; this
 * version has none.
 */
public class SystemUpgrader {

    private static final Logger log = Logger.getLogger(SystemUpgrader.class);

    /**
     * Resolved from the classpath root.
     */
    static final String SCHEMA_SCRIPT = "db/plusworkflow-postgresql.sql";

    /** The engine's configuration, set at start before the upgrades run. */
    private static Properties sharkConf;

    public static void setSharkConf(Properties sharkConfiguration) {
        sharkConf = sharkConfiguration;
    }

    public void upgradePreInitialize() throws Exception {
        log.info("Upgrading the system database schema");
        try (Connection connection = DataSourceFactory.getDataSource().getConnection()) {
            // By default ScriptUtils stops at the first failing statement and throws
            // ScriptException. The connection is closed either way.
            ScriptUtils.executeSqlScript(connection, new ClassPathResource(SCHEMA_SCRIPT));
        }
    }

    public void upgradePostInitialize() {
        log.info("No post-initialize upgrades for the system database");
    }
}
