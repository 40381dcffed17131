// Stand-in for the workflow engine's (Enhydra Shark) base checked exception.
package org.enhydra.shark.api;

/**
 * Base of the engine's checked exceptions.
 */
public class RootException extends Exception {

    public RootException(String message) {
        super(message);
    }

    public RootException(Throwable cause) {
        super(cause);
    }
}
