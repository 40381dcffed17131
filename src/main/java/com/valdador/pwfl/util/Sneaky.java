package com.valdador.pwfl.util;

/**
 * Calls code that declares checked exceptions where none may be declared: a checked exception is
 * thrown on as it is, undeclared.
 */
public class Sneaky {

    public static <T> T throwing(Exceptions.ThrowingSupplier<T> supplier) {
        try {
            return supplier.get();
        } catch (Exception e) {
            // The cast is erased at run time, so a checked exception leaves unwrapped and
            // unchanged. RuntimeExceptions pass through too.
            throw Sneaky.<RuntimeException>rethrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Exception> E rethrow(Exception e) throws E {
        throw (E) e;
    }
}
