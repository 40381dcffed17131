package com.valdador.pwfl.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * The application's shared thread pool for background work (the work that uses it is not part of
 * this tree), shut down with the system.
 */
public final class ThreadPoolExecutor {

    private static final Logger log = Logger.getLogger(ThreadPoolExecutor.class);

    private static final long TERMINATION_TIMEOUT_SECONDS = 30;

    private static ExecutorService executor;

    private ThreadPoolExecutor() {
    }

    /**
     * Lets running tasks finish (up to 30 seconds), then interrupts them.
     */
    public static void shutdown() {
        ExecutorService pool;
        // The pool is taken out under the lock, so two concurrent calls cannot both shut it down.
        // The waiting happens outside the lock.
        synchronized (ThreadPoolExecutor.class) {
            pool = executor;
            executor = null;
        }
        if (pool == null) {
            return;
        }
        pool.shutdown();
        try {
            if (!pool.awaitTermination(TERMINATION_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                log.warn("Thread pool tasks still running after " + TERMINATION_TIMEOUT_SECONDS + " s; interrupting them");
                pool.shutdownNow();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees the interrupt after the pool
            // has been forced down.
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
