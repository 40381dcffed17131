package com.valdador.pwfl.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * The application's shared thread pool for background work, created at first use and shut down
 * with the system.
 */
public final class ThreadPoolExecutor {

    private static final Logger log = Logger.getLogger(ThreadPoolExecutor.class);

    private static final long TERMINATION_TIMEOUT_SECONDS = 30;

    private static ExecutorService executor;

    private ThreadPoolExecutor() {
    }

    public static synchronized void execute(Runnable task) {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        executor.execute(task);
    }

    /**
     * Lets running tasks finish (up to 30 seconds), then interrupts them. A later task starts a
     * new pool.
     */
    public static void shutdown() {
        ExecutorService pool;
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
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
