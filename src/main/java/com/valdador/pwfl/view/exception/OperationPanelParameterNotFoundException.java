package com.valdador.pwfl.view.exception;

/**
 * The element of an operation panel asked for does not exist.
 */
public class OperationPanelParameterNotFoundException extends RuntimeException {

    private static final long serialVersionUID = -2296154436786015640L;

    /**
     * Unchecked; the message alone tells which element was asked for.
     */
    public OperationPanelParameterNotFoundException(String message) {
        super(message);
    }
}
