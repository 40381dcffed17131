package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.transaction.ExtendedSharkTransaction;

import org.enhydra.shark.api.SharkTransaction;

/**
 * Access to what the project's engine transaction adds to the engine's.
 */
public class SharkTransactionInternalUtils {

    /**
     * The transaction as the project's {@link ExtendedSharkTransaction}.
     *
     * @throws IllegalStateException when the engine was not configured to create the project's
     *             transactions
     */
    public static ExtendedSharkTransaction getAsExtendedSharkTransaction(SharkTransaction transaction) {
        // Also false for null, so a null transaction throws here with "null" in the message.
        if (!(transaction instanceof ExtendedSharkTransaction)) {
            throw new IllegalStateException("Not a transaction of class " + ExtendedSharkTransaction.class.getName()
                    + ": " + transaction);
        }
        return (ExtendedSharkTransaction) transaction;
    }
}
