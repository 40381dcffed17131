// Stand-in for the workflow engine (Enhydra Shark): the engine's transaction on one JDBC connection; the project may name a subclass to use instead.
package org.enhydra.shark;

import java.sql.Connection;
import java.sql.SQLException;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.UserTransaction;

/**
 * An engine transaction: one connection to the engine's database with autocommit off. The engine
 * creates the class named by the property {@code SharkTransactionClassName} (a subclass with a
 * public constructor taking the connection), or this class when none is named.
 */
public class JdbcSharkTransaction implements SharkTransaction, UserTransaction {

    private final Connection connection;

    public JdbcSharkTransaction(Connection connection) {
        this.connection = connection;
    }

    /** The connection the engine's statements in this transaction run on. */
    public Connection getConnection() {
        return connection;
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

    /** Closes the connection; work that was not committed is lost. */
    @Override
    public void release() throws TransactionException {
        try {
            connection.close();
        } catch (SQLException e) {
            throw new TransactionException(e);
        }
    }

    @Override
    public void setReadOnly(boolean readOnly) throws TransactionException {
        try {
            connection.setReadOnly(readOnly);
        } catch (SQLException e) {
            throw new TransactionException(e);
        }
    }
}
