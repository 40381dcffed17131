package com.valdador.pwfl.administration.user.exception;

/**
 * Thrown when a user name contains characters a user name may not have.
 */
public class InvalidUserNameException extends Exception {

    /**
     * Checked, so every caller must handle or declare it.
     */
    public InvalidUserNameException(String message) {
        super(message);
    }
}
