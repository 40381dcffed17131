/*
 * Walks the startup path that the application listener takes. The home directory is resolved by
 * strategy, its config is read, and connection pools are built from the database settings. The
 * empty database is then validated and the upgrader creates the schema in it. The first test
 * writes a home directory config that names a freshly created PostgreSQL database and drops that
 * database afterwards. The second test checks how a home directory set by context parameter is
 * exported, and how the default home leaves the database on the embedded one. The helpers fake a
 * servlet context and run plain SQL.
 */
package com.valdador.pwfl.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.database.DataBaseValidator;
import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.config.home.HomeDirectoryResult;
import com.valdador.pwfl.database.ConnectionPoolFactory;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.test.TestContext;
import com.valdador.pwfl.upgrade.SystemUpgrader;
import com.valdador.pwfl.util.JdbcUtils;
import com.zaxxer.hikari.HikariDataSource;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartFoundationsTest {

    /**
     * JUnit gives each test a fresh temporary directory here, which the tests use as the home
     * directory.
     */
    @TempDir
    Path home;

    /**
     * As the listener starts from an explicitly set home directory: its config names a new, empty
     * database; the pools connect to it, it is validated and the upgrader creates the schema once.
     */
    @Test
    void startsFromAHomeDirectoryOnAnEmptyDatabase() throws Exception {
        // A random eight-character suffix gives each run its own database, so parallel or repeated
        // runs do not collide.
        String database = "pw_start_" + UUID.randomUUID().toString().substring(0, 8);
        Files.createDirectories(home.resolve("config"));
        // Only the name, the user and the xpdl pool size are given, so the other settings come
        // from the config's own handling.
        Files.write(home.resolve("config/database.properties"), Arrays.asList(
                "database.name=" + database, "database.username=postgres", "database.pool.xpdl.size=2"));
        // The currently bound data source is kept so that the finally block can restore it for
        // other tests.
        Optional<DataSource> boundDataSource = DataSourceFactory.findDataSource();
        List<HikariDataSource> pools = new ArrayList<>();
        // Connects to the regular test database, named by the test.database property or
        // plusworkflow_test, to issue CREATE and DROP DATABASE.
        try (HikariDataSource testDatabase = TestContext.dataSource(System.getProperty("test.database", "plusworkflow_test"))) {
            execute(testDatabase, "CREATE DATABASE " + database);
            try {
                // The system property outranks the default, so resolve must report the
                // SYSTEM_PROPERTY strategy for this home.
                System.setProperty(HomeDirectory.SYSTEM_PROPERTY, home.toString());
                HomeDirectoryResult result = HomeDirectory.resolve(servletContext(null));
                assertEquals(HomeDirectory.Strategy.SYSTEM_PROPERTY, result.getStrategy());
                assertEquals(home.toAbsolutePath(), result.getPath());
                Config config = Config.read(result.homeDirectory());
                assertTrue(config.getHomeDirectory().isExplicitlySet());

                DatabaseConfig databaseConfig = config.getDatabaseProperties().getDatabaseConfig();
                // The config builds the URL on localhost and port 5432 around the database name
                // from the file.
                assertEquals("jdbc:postgresql://localhost:5432/" + database, databaseConfig.connection().getConnectionUrl());
                pools.add(ConnectionPoolFactory.createSystemDataSource(databaseConfig));
                pools.add(ConnectionPoolFactory.createPluginDataSource(databaseConfig));
                pools.add(ConnectionPoolFactory.createXpdlDataSource(databaseConfig));
                for (HikariDataSource pool : pools) {
                    assertEquals(database, query(pool, "SELECT current_database()").get(0));
                }
                // Only the xpdl size is set in the file, giving 2; the system and plugin pools
                // keep sizes of 30 and 10.
                assertEquals(Arrays.asList(30, 10, 2), Arrays.asList(pools.get(0).getMaximumPoolSize(),
                        pools.get(1).getMaximumPoolSize(), pools.get(2).getMaximumPoolSize()));

                DataSource systemDataSource = pools.get(0);
                // The validator and the upgrader work on the bound data source, so binding must
                // come before them.
                DataSourceFactory.bindDataSource(systemDataSource);
                new DataBaseValidator().validateDatabase();
                String schemaQuery = "SELECT table_name || '.' || column_name || ':' || data_type FROM information_schema.columns"
                        + " WHERE table_schema = 'public' ORDER BY 1";
                // The validator leaves the public schema empty, and only the upgrader creates
                // tables.
                assertTrue(query(systemDataSource, schemaQuery).isEmpty());
                new SystemUpgrader().upgradePreInitialize();
                List<String> schema = query(systemDataSource, schemaQuery);
                assertTrue(schema.contains("pm_system_parameter.parameter_key:character varying"), schema::toString);
                assertTrue(JdbcUtils.doesTableExist("pm_category", systemDataSource));
                new SystemUpgrader().upgradePreInitialize();
                // A second upgrade run leaves every column unchanged, so the upgrade can be
                // repeated safely.
                assertEquals(schema, query(systemDataSource, schemaQuery));
            } finally {
                System.clearProperty(HomeDirectory.SYSTEM_PROPERTY);
                DataSourceFactory.bindDataSource(boundDataSource.orElse(null));
                // The pools are closed before the drop, because PostgreSQL refuses to drop a
                // database that still has open connections.
                pools.forEach(HikariDataSource::close);
                execute(testDatabase, "DROP DATABASE " + database);
            }
        }
    }

    /**
     * A home directory set only in web.xml is explicit and exported as a system property; with none
     * set, the default one is used and an unnamed database falls back to the embedded one.
     */
    @Test
    void resolvesTheHomeDirectoryByItsStrategy() throws Exception {
        try {
            // The home directory is given only as a web.xml context parameter, with no system
            // property set.
            HomeDirectoryResult fromWebXml = HomeDirectory.resolve(servletContext(home.toString()));
            assertEquals(HomeDirectory.Strategy.CONTEXT_PARAMETER, fromWebXml.getStrategy());
            Environment.setupEnvironment(Config.read(fromWebXml.homeDirectory()));
            // setupEnvironment exports a home directory that comes from the context parameter as
            // the system property, in absolute form.
            assertEquals(home.toAbsolutePath().toString(), System.getProperty(HomeDirectory.SYSTEM_PROPERTY));
        } finally {
            System.clearProperty(HomeDirectory.SYSTEM_PROPERTY);
        }

        // With neither the property nor the parameter set, the DEFAULT strategy is chosen.
        HomeDirectoryResult byDefault = HomeDirectory.resolve(servletContext(null));
        assertEquals(HomeDirectory.Strategy.DEFAULT, byDefault.getStrategy());
        Config config = Config.read(byDefault.homeDirectory());
        assertFalse(config.getHomeDirectory().isExplicitlySet());
        Environment.setupEnvironment(config);
        // A default home directory is not explicit, so setupEnvironment does not export it.
        assertNull(System.getProperty(HomeDirectory.SYSTEM_PROPERTY));
        DatabaseConfig databaseConfig = config.getDatabaseProperties().getDatabaseConfig();
        assertTrue(databaseConfig.getEmbedded().isEnabled());
        // No database name is configured, so the embedded database is enabled and the connection
        // has no name.
        assertNull(databaseConfig.connection().getName());
    }

    /**
     * Builds a proxy servlet context that answers getInitParameter for the home directory
     * parameter with homeParameter, and returns null for every other call.
     */
    private static ServletContext servletContext(String homeParameter) {
        return (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(), new Class<?>[] { ServletContext.class },
                (proxy, method, args) -> method.getName().equals("getInitParameter")
                        && HomeDirectory.CONTEXT_PARAMETER.equals(args[0]) ? homeParameter : null);
    }

    private static void execute(DataSource dataSource, String sql) throws Exception {
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * Collects the first column of each row as a string, in result order.
     */
    private static List<String> query(DataSource dataSource, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                rows.add(resultSet.getString(1));
            }
        }
        return rows;
    }
}
