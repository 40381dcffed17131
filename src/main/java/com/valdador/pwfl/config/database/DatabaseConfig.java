package com.valdador.pwfl.config.database;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Where the system database is and how the application connects to it: the connection, the
 * embedded database used when no database is named, and the sizes of the connection pools.
 */
@Getter
@AllArgsConstructor
public class DatabaseConfig {

    /**
     * No Lombok getter here; the accessor is connection() below.
     */
    @Getter(AccessLevel.NONE)
    private final Connection connection;
    private final Embedded embedded;
    private final int systemPoolSize;
    private final int pluginPoolSize;
    private final int xpdlPoolSize;

    public Connection connection() {
        return connection;
    }

    /**
     * The same configuration with another connection, e.g. the one of the started embedded
     * database.
     */
    public DatabaseConfig withConnection(Connection otherConnection) {
        // Only the connection changes; the embedded setting and pool sizes carry over. The
        // receiver stays unchanged.
        return new DatabaseConfig(otherConnection, embedded, systemPoolSize, pluginPoolSize, xpdlPoolSize);
    }

    /**
     * A database product the application runs on: its JDBC driver and connection URL.
     */
    public enum Type {
        POSTGRESQL("org.postgresql.Driver", 5432, "jdbc:postgresql://%s:%d/%s"),
        SQLSERVER("com.microsoft.sqlserver.jdbc.SQLServerDriver", 1433, "jdbc:sqlserver://%s:%d;databaseName=%s"),
        ORACLE("oracle.jdbc.OracleDriver", 1521, "jdbc:oracle:thin:@//%s:%d/%s"),
        DB2("com.ibm.db2.jcc.DB2Driver", 50000, "jdbc:db2://%s:%d/%s");

        private final String driverClassName;
        private final int defaultPort;
        private final String urlPattern;

        Type(String driverClassName, int defaultPort, String urlPattern) {
            this.driverClassName = driverClassName;
            this.defaultPort = defaultPort;
            this.urlPattern = urlPattern;
        }

        public String driverClassName() {
            return driverClassName;
        }

        /**
         * Package-private; DatabaseProperties uses it when no port is configured.
         */
        int defaultPort() {
            return defaultPort;
        }
    }

    /**
     * A connection to a named database on a host; the name is null when none is configured.
     */
    @Getter
    @AllArgsConstructor
    public static class Connection {

        private final Type type;
        private final String host;
        private final int port;
        private final String name;
        private final String username;
        private final String password;

        public String getConnectionUrl() {
            return String.format(type.urlPattern, host, port, name);
        }
    }

    /**
     * Whether the embedded database may be started.
     */
    @Getter
    @AllArgsConstructor
    public static class Embedded {

        private final boolean enabled;
    }
}
