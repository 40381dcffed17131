package com.valdador.pwfl.workflow.assignment;

/**
 * Why an activity went from the user it was assigned to to another user.
 */
public enum TransferType {

    /** The user is inactive; the activity went to one of the user's redirections. */
    DEACTIVATION,
    /** The activity also went to a substitute of the user. */
    SUBSTITUTION
}
