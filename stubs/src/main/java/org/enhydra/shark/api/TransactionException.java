// Stand-in for the workflow engine's (Enhydra Shark) transaction failure.
package org.enhydra.shark.api;

/**
 * A commit, rollback or release of an engine transaction failed, or no transaction could be opened.
 */
public class TransactionException extends RootException {

    public TransactionException(Throwable cause) {
        super(cause);
    }
}
