// Stand-in for the workflow engine's (Enhydra Shark) transaction failure.
package org.enhydra.shark.api;

public class TransactionException extends RootException {

    public TransactionException(Throwable cause) {
        super(cause);
    }
}
