package com.valdador.pwfl.test;

import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.upgrade.SystemUpgrader;
import com.valdador.pwfl.xpdl.SharkOverwriteUtil;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.PreparedStatement;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * The real Spring context on the test database (system property test.database, by default
 * plusworkflow_test on localhost), started once, as the listener starts it: data source bound,
 * schema upgraded, engine classes patched, then the context.
 */
public final class TestContext {

    private static ApplicationContext context;

    private TestContext() {
    }

    /**
     * Synchronized and cached, so one context is built per JVM and shared by all test classes.
     */
    public static synchronized ApplicationContext start() throws Exception {
        if (context == null) {
            // Bound first, because the upgrade and the context both use this data source.
            DataSourceFactory.bindDataSource(dataSource(System.getProperty("test.database", "plusworkflow_test")));
            new SystemUpgrader().upgradePreInitialize();
            // the engine classes are patched before anything loads them, as the listener does
            SharkOverwriteUtil.overwriteXmlInterfaceConstructor(TestContext.class);
            SharkOverwriteUtil.overwriteSharkEngineManagerInit(TestContext.class);
            SharkOverwriteUtil.overwriteSharkUtilities(TestContext.class);
            SharkOverwriteUtil.overwriteGetDriverPropertyMethod(TestContext.class);
            // basedir is the project folder when the build sets it, otherwise the working
            // directory.
            context = new FileSystemXmlApplicationContext("file:" + System.getProperty("basedir", ".") + "/src/main/webapp/WEB-INF/applicationContext.xml");
        }
        return context;
    }

    public static HikariDataSource dataSource(String database) {
        HikariDataSource dataSource = new HikariDataSource();
        dataSource.setJdbcUrl("jdbc:postgresql://localhost:5432/" + database);
        dataSource.setUsername("postgres");
        dataSource.setMaximumPoolSize(4);
        return dataSource;
    }

    /** Runs an update (or DDL) with the parameters on a connection of the test database's transaction. */
    public static int sql(String sql, Object... parameters) {
        return TransactionWrapper.get().doInJdbcConnection(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                // JDBC parameters are numbered from 1.
                for (int i = 0; i < parameters.length; i++) {
                    statement.setObject(i + 1, parameters[i]);
                }
                return statement.executeUpdate();
            }
        });
    }
}
