package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.util.Sneaky;

import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Runs work in one engine transaction, as Spring's TransactionTemplate does in a Spring one: the
 * transaction is committed when the work returns and rolled back when it throws (or set
 * rollback-only). Work run inside another template's work joins that transaction. What the work
 * throws reaches the caller as it is, checked exceptions included.
 */
public class SharkTransactionTemplate {

    /**
     * The shared manager, so a template inside another template's work joins its transaction.
     */
    private final SharkTransactionManager transactionManager = TransactionManagerFactory.getSharkTransactionManager();

    public <T> T execute(SharkTransactionCallback<T> callback) {
        // The default definition is PROPAGATION_REQUIRED: an engine transaction already bound to
        // the thread is joined.
        TransactionStatus status = transactionManager.getTransaction(new DefaultTransactionDefinition());
        T result;
        try {
            result = callback.doInSharkTransaction(transactionManager.getCurrentTransaction(), status);
        } catch (Throwable failure) {
            try {
                // In a joined transaction, Spring marks the outer one rollback-only instead of
                // rolling back.
                transactionManager.rollback(status);
            } catch (RuntimeException | Error rollbackFailure) {
                // A rollback failure is attached to the work's failure, which stays the one
                // thrown.
                failure.addSuppressed(rollbackFailure);
            }
            if (failure instanceof Error) {
                throw (Error) failure;
            }
            return Sneaky.throwing(() -> {
                throw (Exception) failure;
            });
        }
        // Outside the try, so a failing commit is not followed by a rollback here. A status set
        // rollback-only is rolled back by Spring's commit.
        transactionManager.commit(status);
        return result;
    }
}
