package com.valdador.pwfl.administration.user.exception;

/**
 * Thrown when no user of the given name exists.
 */
public class UserNotFoundException extends Exception {

    /**
     * Checked. setUserSetting declares it, while the readers answer an unknown user with null or
     * an empty result.
     */
    public UserNotFoundException(String message) {
        super(message);
    }
}
