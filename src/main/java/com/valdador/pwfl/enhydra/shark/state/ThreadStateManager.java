package com.valdador.pwfl.enhydra.shark.state;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Keeps whether the state of the threads working in the workflow engine is logged; off until
 * enabled at startup.
 */
@Component
public class ThreadStateManager {

    private static final Logger log = LoggerFactory.getLogger(ThreadStateManager.class);

    /**
     * Volatile, so other threads see the change at once without locking.
     */
    private volatile boolean threadStateLogging;

    public void enableThreadStateLogging() {
        // Once on, it stays on; nothing here turns it off.
        threadStateLogging = true;
        log.info("Thread state logging enabled");
    }
}
