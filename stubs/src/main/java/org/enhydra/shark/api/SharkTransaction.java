// Stand-in for the workflow engine's (Enhydra Shark) transaction type: only the members the project calls.
package org.enhydra.shark.api;

/**
 * One unit of work of the engine, on one database connection.
 */
public interface SharkTransaction {

    void commit() throws TransactionException;

    void rollback() throws TransactionException;

    void release() throws TransactionException;

    /** A read-only transaction may only read the engine's data. */
    void setReadOnly(boolean readOnly) throws TransactionException;
}
