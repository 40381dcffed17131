package com.valdador.pwfl.core;

/**
 * A hook called at the end of the system's start, after plugins and the post-start upgrade.
 */
public interface PlusworkflowPostStartupHook {

    /**
     * Runs after plugins have started, so it may use what they provide.
     */
    void postStartup();
}
