// Stand-in for the workflow engine's (Enhydra Shark) user/group transaction type: only the members the project calls.
package org.enhydra.shark.api;

/**
 * A unit of work for reading the engine's users and groups, on one database connection.
 */
public interface UserTransaction {

    void commit() throws TransactionException;

    void rollback() throws TransactionException;

    void release() throws TransactionException;
}
