package com.valdador.pwfl.workflow.activity;

/**
 * Which of a user's open activities a task list shows; the value is the engine's state name, or
 * the prefix the names of the states it covers start with.
 */
public enum OpenUserActivityState {

    /** Every open activity, started or not. */
    OPEN("open");

    private final String value;

    OpenUserActivityState(String value) {
        this.value = value;
    }

    /**
     * Pass this value, not name(), to the engine: the enum name is upper case, the state name
     * lower case.
     */
    public String getValue() {
        return value;
    }
}
