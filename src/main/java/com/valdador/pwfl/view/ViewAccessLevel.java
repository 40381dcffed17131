package com.valdador.pwfl.view;

/**
 * Who may see a saved view besides those it is shared with.
 */
public enum ViewAccessLevel {
    /** only its owner */
    PRIVATE
}
