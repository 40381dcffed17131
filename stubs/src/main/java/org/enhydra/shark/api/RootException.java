// Stand-in for the workflow engine's (Enhydra Shark) base checked exception.
package org.enhydra.shark.api;

public class RootException extends Exception {

    public RootException(Throwable cause) {
        super(cause);
    }
}
