package com.valdador.pwfl.license.exceptions;

/**
 * Thrown when a login would exceed the number of users the licence allows.
 */
public class TooManyUsersException extends RuntimeException {

    /**
     * It is unchecked, so callers need not declare it.
     */
    public TooManyUsersException(String message) {
        super(message);
    }
}
