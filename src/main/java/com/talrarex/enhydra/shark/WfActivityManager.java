package com.talrarex.enhydra.shark;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * The thread pool in which tasks (activities) are accepted, prepared at startup and drained at
 * shutdown.
 */
public class WfActivityManager {

    private static final Logger log = Logger.getLogger(WfActivityManager.class);

    /** How long shutdown waits for acceptances under way before it interrupts them. */
    private static final long TERMINATION_TIMEOUT_SECONDS = 60;

    private static ExecutorService activityAcceptancePool;

    /** Creates the pool, one thread per processor; nothing happens when it exists already. */
    public static synchronized void prepareActivityAcceptancePool() {
        if (activityAcceptancePool == null) {
            // The pool is sized by the processors seen when it is prepared.
            activityAcceptancePool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        }
    }

    /**
     * Takes no more work and waits for the acceptances under way, interrupting them after the
     * timeout; the pool can then be prepared again.
     */
    public static synchronized void terminateActivityAcceptancePool() {
        if (activityAcceptancePool == null) {
            return;
        }
        // New acceptances are refused from here on; those already queued still run.
        activityAcceptancePool.shutdown();
        try {
            if (!activityAcceptancePool.awaitTermination(TERMINATION_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                log.warn("Task acceptances still running after " + TERMINATION_TIMEOUT_SECONDS + " s are interrupted");
                // Interrupts the running acceptances and drops the ones still queued.
                activityAcceptancePool.shutdownNow();
            }
        } catch (InterruptedException e) {
            activityAcceptancePool.shutdownNow();
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
        } finally {
            // Cleared even after an interruption, so the next prepare always creates a new pool.
            activityAcceptancePool = null;
        }
    }
}
