package com.valdador.pwfl.view.exception;

/**
 * Thrown when the user has no operation panel, or the panel asked for does not exist.
 */
public class OperationPanelNotFoundException extends RuntimeException {

    public OperationPanelNotFoundException(String message) {
        super(message);
    }
}
