package com.valdador.pwfl.transaction.support;

import org.enhydra.shark.api.SharkTransaction;
import org.springframework.transaction.TransactionStatus;

/**
 * Work run by {@link SharkTransactionTemplate} in an engine transaction.
 */
public interface SharkTransactionCallback<T> {

    /**
     * @param transaction the engine transaction to do the work in; the template commits it
     * @param status the transaction's status; setRollbackOnly() makes the template roll back
     */
    T doInSharkTransaction(SharkTransaction transaction, TransactionStatus status) throws Exception;
}
