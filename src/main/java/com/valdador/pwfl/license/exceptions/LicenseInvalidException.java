package com.valdador.pwfl.license.exceptions;

/**
 * Thrown when an operation needs a valid licence and there is none.
 */
public class LicenseInvalidException extends RuntimeException {

    /**
     * It is unchecked, so callers need not declare it.
     */
    public LicenseInvalidException(String message) {
        super(message);
    }
}
