package com.valdador.pwfl.view.exception;

/**
 * The operation panel asked for does not exist.
 */
public class OperationPanelNotFoundException extends RuntimeException {

    /**
     * Fixed so that serialized instances stay readable when the class changes.
     */
    private static final long serialVersionUID = 6158834370224795381L;

    public OperationPanelNotFoundException(String message) {
        super(message);
    }
}
