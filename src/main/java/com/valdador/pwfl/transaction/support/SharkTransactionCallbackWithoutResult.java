/*
 * Adapts work that has no result to SharkTransactionCallback: subclasses implement the void
 * method, and the template always receives null as the result.
 */
package com.valdador.pwfl.transaction.support;

import org.enhydra.shark.api.SharkTransaction;
import org.springframework.transaction.TransactionStatus;

/**
 * A {@link SharkTransactionCallback} for work that returns nothing.
 */
public abstract class SharkTransactionCallbackWithoutResult implements SharkTransactionCallback<Object> {

    @Override
    public final Object doInSharkTransaction(SharkTransaction transaction, TransactionStatus status) throws Exception {
        doInSharkTransactionWithoutResult(transaction, status);
        return null;
    }

    /**
     * Exceptions thrown here pass through doInSharkTransaction unchanged, so the template rolls
     * back and rethrows them.
     */
    protected abstract void doInSharkTransactionWithoutResult(SharkTransaction transaction, TransactionStatus status)
            throws Exception;
}
