package com.valdador.pwfl.transaction.support;

import org.springframework.transaction.support.TransactionSynchronizationAdapter;

/**
 * Base of synchronizations registered on an engine transaction through
 * ExtendedSharkTransaction.addTransactionSynchronization: override the callbacks needed.
 */
public abstract class SharkTransactionSynchronizationAdapter extends TransactionSynchronizationAdapter {
}
