/*
 * Starts the embedded PostgreSQL database in a temporary home directory. It then checks that
 * SharkDatabaseProperties.init overwrites the engine's sharkdb connection keys with the embedded
 * connection. Finally it opens a JDBC connection with exactly those keys. The database is stopped
 * in a finally block whether or not the checks pass.
 */
package com.valdador.pwfl.database.embedded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.database.shark.SharkDatabaseProperties;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EmbeddedDatabaseTest {

    @TempDir
    Path home;

    /**
     * As the listener starts with the embedded database: it runs with its data in the home
     * directory, and the engine keys written from its connection (over a file's value, with no
     * password) reach it.
     */
    @Test
    void startsInTheHomeDirectoryAndTheEngineKeysReachIt() throws Exception {
        EmbeddedDatabase database = new EmbeddedDatabase(new HomeDirectory(home, true));
        try {
            // start returns the connection settings of the running server, including the port it
            // listens on.
            DatabaseConfig.Connection connection = database.start();
            // PG_VERSION appears only in an initialized PostgreSQL data directory, so its presence
            // shows that the data lives under home/database.
            assertTrue(Files.exists(home.resolve("database/PG_VERSION")));
            Properties sharkConf = new Properties();
            // These values stand where a shark configuration file would put them; init must
            // replace the URL and remove the password.
            sharkConf.setProperty("DatabaseManager.DB.sharkdb.Connection.Url", "jdbc:postgresql://elsewhere/x");
            sharkConf.setProperty("DatabaseManager.DB.sharkdb.Connection.Password", "from-file");
            // The three pool sizes are irrelevant here, and only the connection and the embedded
            // flag matter for the keys.
            SharkDatabaseProperties.init(sharkConf, new DatabaseConfig(connection, new DatabaseConfig.Embedded(true), 1, 1, 1));
            assertEquals("org.postgresql.Driver", sharkConf.getProperty("DatabaseManager.DB.sharkdb.JdbcDriver"));
            assertEquals("jdbc:postgresql://localhost:" + connection.getPort() + "/postgres",
                    sharkConf.getProperty("DatabaseManager.DB.sharkdb.Connection.Url"));
            assertEquals("postgres", sharkConf.getProperty("DatabaseManager.DB.sharkdb.Connection.User"));
            assertFalse(sharkConf.containsKey("DatabaseManager.DB.sharkdb.Connection.Password"));
            // The password is null because init removes the password key and the embedded server
            // accepts the postgres user without one.
            try (Connection jdbc = DriverManager.getConnection(sharkConf.getProperty("DatabaseManager.DB.sharkdb.Connection.Url"),
                    sharkConf.getProperty("DatabaseManager.DB.sharkdb.Connection.User"), null);
                    ResultSet result = jdbc.createStatement().executeQuery("SELECT 6 * 7")) {
                assertTrue(result.next());
                assertEquals(42, result.getInt(1));
            }
        }
        finally {
            // The server is stopped even when an assertion fails, so it does not keep running
            // after the test.
            database.stop();
        }
    }
}
