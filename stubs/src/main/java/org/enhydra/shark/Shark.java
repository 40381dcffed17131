// Stand-in for the workflow engine's (Enhydra Shark) entry point: only the members the project calls.
package org.enhydra.shark;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;

/**
 * The engine is configured once with its properties; the database keys name the connection that
 * its transactions use.
 */
public class Shark {

    private static Shark instance;

    private Properties properties;

    private Shark(Properties properties) {
        this.properties = properties;
    }

    public static synchronized void configure(Properties properties) {
        instance = new Shark(properties);
    }

    public static synchronized Shark getInstance() {
        if (instance == null) {
            throw new IllegalStateException("The engine is not configured");
        }
        return instance;
    }

    public Properties getProperties() {
        return properties;
    }

    public SharkTransaction createTransaction() throws TransactionException {
        String prefix = "DatabaseManager.DB.sharkdb.";
        try {
            Connection connection = DriverManager.getConnection(properties.getProperty(prefix + "Connection.Url"),
                    properties.getProperty(prefix + "Connection.User"), properties.getProperty(prefix + "Connection.Password"));
            connection.setAutoCommit(false);
            return new JdbcTransaction(connection);
        } catch (SQLException e) {
            throw new TransactionException(e);
        }
    }

    private static class JdbcTransaction implements SharkTransaction {
        private final Connection connection;

        JdbcTransaction(Connection connection) {
            this.connection = connection;
        }

        @Override
        public void commit() throws TransactionException {
            try {
                connection.commit();
            } catch (SQLException e) {
                throw new TransactionException(e);
            }
        }

        @Override
        public void rollback() throws TransactionException {
            try {
                connection.rollback();
            } catch (SQLException e) {
                throw new TransactionException(e);
            }
        }

        @Override
        public void release() throws TransactionException {
            try {
                connection.close();
            } catch (SQLException e) {
                throw new TransactionException(e);
            }
        }
    }
}
