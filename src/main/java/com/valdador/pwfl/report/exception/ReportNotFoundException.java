package com.valdador.pwfl.report.exception;

/**
 * Thrown when the report asked for does not exist.
 */
public class ReportNotFoundException extends RuntimeException {

    /**
     * Unchecked, so service methods throw it without declaring it.
     */
    public ReportNotFoundException(String message) {
        super(message);
    }
}
