package com.valdador.pwfl.core;

/**
 * A hook called once the system has started its engine and Spring context, before plugins start.
 */
public interface PlusworkflowStartupHook {

    /**
     * Runs before plugins start, so nothing they provide is available yet.
     */
    void startup();
}
