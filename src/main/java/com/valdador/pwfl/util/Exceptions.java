package com.valdador.pwfl.util;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Running code whose failure must not break the caller.
 */
public class Exceptions {

    private static final Logger log = LoggerFactory.getLogger(Exceptions.class);

    @FunctionalInterface
    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    @FunctionalInterface
    public interface ThrowingSupplier<T> {
        T get() throws Exception;
    }

    /**
     * Runs the code; a failure is logged and goes no further.
     */
    public static void safe(ThrowingRunnable runnable) {
        // Only Exception is caught; an Error still reaches the caller.
        try {
            runnable.run();
        } catch (Exception e) {
            // The message may be null; the stack trace is logged either way.
            log.error(e.getMessage(), e);
        }
    }

    /**
     * The supplier's value, or the fallback's when the supplier fails; the failure is not logged.
     */
    public static <T> T silent(ThrowingSupplier<T> supplier, Supplier<T> fallback) {
        try {
            return supplier.get();
        } catch (Exception e) {
            // The fallback runs only on failure; if it throws, that reaches the caller.
            return fallback.get();
        }
    }
}
