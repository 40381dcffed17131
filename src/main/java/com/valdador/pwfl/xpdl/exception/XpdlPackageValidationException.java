package com.valdador.pwfl.xpdl.exception;

/**
 * An XPDL package was not loaded because it breaks a rule the system relies on.
 */
public class XpdlPackageValidationException extends Exception {

    /**
     * Kept at 1, since the class adds no fields of its own.
     */
    private static final long serialVersionUID = 1L;

    public XpdlPackageValidationException(String message) {
        super(message);
    }
}
