package com.talrarex.system.scheduler.tasks.internal;

/**
 * Thrown when the variables or context of processes being moved to another package version could
 * not be updated; unchecked, so that it rolls back the surrounding transaction.
 */
public class UpdateContextException extends RuntimeException {

    private static final long serialVersionUID = -3391024617729083715L;

    /**
     * The cause is kept so that the failing update's error stays in the stack trace.
     */
    public UpdateContextException(String message, Throwable cause) {
        super(message, cause);
    }
}
