package com.valdador.pwfl.view.exception;

/**
 * Thrown when the saved view asked for does not exist (or is not available to the user).
 */
public class ViewDoesNotExistException extends Exception {

    /**
     * A checked exception, unlike the operation panel exceptions, so callers must handle or
     * declare it.
     */
    private final Long viewId;

    /**
     * The primitive id is boxed, so after this constructor getViewId is never null.
     */
    public ViewDoesNotExistException(long viewId, String message) {
        super(message);
        this.viewId = viewId;
    }

    public ViewDoesNotExistException(String message) {
        super(message);
        this.viewId = null;
    }

    /**
     * The id of the view asked for, or null when not given.
     */
    public Long getViewId() {
        return viewId;
    }
}
