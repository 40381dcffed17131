package com.valdador.pwfl.license.trial.exception;

/**
 * Thrown when the system holds more entities than the trial licence allows.
 */
public class InvalidTrialEntitiesCount extends Exception {

    /**
     * It is checked, so callers must catch or declare it.
     */
    public InvalidTrialEntitiesCount(String message) {
        super(message);
    }
}
