/*
 * Lets Spring's transaction machinery drive engine transactions. A holder wrapping the engine
 * transaction is bound to the thread with this manager instance as the key. doGetTransaction picks
 * the holder up, and its presence tells Spring to join the transaction rather than begin one.
 * Begin creates and binds the holder, commit and rollback forward to the engine transaction, and
 * cleanup unbinds and releases it once the outermost transaction completes.
 */
package com.valdador.pwfl.transaction;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.springframework.transaction.CannotCreateTransactionException;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;
import org.springframework.transaction.support.ResourceHolderSupport;
import org.springframework.transaction.support.SmartTransactionObject;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Spring transaction manager of engine transactions: a new transaction takes an engine
 * transaction, bound to the thread until it completes, and work started inside it joins it.
 */
public class SharkTransactionManager extends AbstractPlatformTransactionManager {

    private static final long serialVersionUID = 1L;

    /** The engine transaction bound to the thread. */
    private static class SharkTransactionHolder extends ResourceHolderSupport {

        private final SharkTransaction transaction;

        SharkTransactionHolder(SharkTransaction transaction) {
            this.transaction = transaction;
        }
    }

    /** The transaction object: the holder found on the thread, or the one begun here. */
    private static class SharkTransactionObject implements SmartTransactionObject {

        private SharkTransactionHolder holder;

        @Override
        public boolean isRollbackOnly() {
            return holder.isRollbackOnly();
        }

        @Override
        public void flush() {
        }
    }

    /** The engine transaction of the thread's current transaction of this manager, or null. */
    public SharkTransaction getCurrentTransaction() {
        // The lookup is keyed by this instance, so only transactions of this manager are seen. It
        // returns null when none of them is active on the thread.
        SharkTransactionHolder holder = (SharkTransactionHolder) TransactionSynchronizationManager.getResource(this);
        return holder == null ? null : holder.transaction;
    }

    @Override
    protected Object doGetTransaction() {
        SharkTransactionObject object = new SharkTransactionObject();
        object.holder = (SharkTransactionHolder) TransactionSynchronizationManager.getResource(this);
        return object;
    }

    @Override
    protected boolean isExistingTransaction(Object transaction) {
        // A non-null holder makes Spring treat the call as a participant. Only the outermost
        // status is new, and only it reaches doCommit, doRollback and cleanup.
        return ((SharkTransactionObject) transaction).holder != null;
    }

    @Override
    protected void doBegin(Object transaction, TransactionDefinition definition) {
        try {
            SharkTransactionHolder holder = new SharkTransactionHolder(Shark.getInstance().createTransaction());
            holder.setSynchronizedWithTransaction(true);
            ((SharkTransactionObject) transaction).holder = holder;
            // The holder is bound only after the engine transaction exists, so if
            // createTransaction throws, nothing is left bound to the thread.
            TransactionSynchronizationManager.bindResource(this, holder);
        } catch (TransactionException e) {
            throw new CannotCreateTransactionException("Could not create an engine transaction", e);
        }
    }

    @Override
    protected void doCommit(DefaultTransactionStatus status) {
        try {
            holder(status).transaction.commit();
        } catch (TransactionException e) {
            throw new TransactionSystemException("Could not commit the engine transaction", e);
        }
    }

    @Override
    protected void doRollback(DefaultTransactionStatus status) {
        try {
            holder(status).transaction.rollback();
        } catch (TransactionException e) {
            throw new TransactionSystemException("Could not roll back the engine transaction", e);
        }
    }

    /** A joined transaction failed: the outer one may only roll back. */
    @Override
    protected void doSetRollbackOnly(DefaultTransactionStatus status) {
        // Sets the flag that SharkTransactionObject.isRollbackOnly reads, so when the outer
        // transaction tries to commit, Spring rolls it back instead.
        holder(status).setRollbackOnly();
    }

    @Override
    protected void doCleanupAfterCompletion(Object transaction) {
        SharkTransactionHolder holder = ((SharkTransactionObject) transaction).holder;
        // Unbinding comes before release so the thread is freed even when release throws. A
        // release failure is only logged and does not change the completed outcome.
        TransactionSynchronizationManager.unbindResource(this);
        try {
            holder.transaction.release();
        } catch (TransactionException e) {
            logger.warn("Could not release the engine transaction", e);
        }
    }

    private static SharkTransactionHolder holder(DefaultTransactionStatus status) {
        // The status carries the object doGetTransaction returned; its holder was set either from
        // the thread or by doBegin.
        return ((SharkTransactionObject) status.getTransaction()).holder;
    }
}
