package com.valdador.pwfl.view.exception;

/**
 * Thrown when the parameter (element) of an operation panel asked for does not exist.
 */
public class OperationPanelParameterNotFoundException extends RuntimeException {

    public OperationPanelParameterNotFoundException(String message) {
        super(message);
    }
}
