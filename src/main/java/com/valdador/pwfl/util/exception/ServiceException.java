package com.valdador.pwfl.util.exception;

/**
 * A service refused or failed an operation; the message is meant for the user.
 */
public class ServiceException extends RuntimeException {

    public ServiceException(String message) {
        super(message);
    }

    /**
     * Here the message becomes the cause's toString(), class name included, not a text written for
     * the user.
     */
    public ServiceException(Throwable cause) {
        super(cause);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
