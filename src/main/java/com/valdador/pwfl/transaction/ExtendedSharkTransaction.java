package com.valdador.pwfl.transaction;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.JdbcSharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.springframework.transaction.support.TransactionSynchronization;

/**
 * The project's engine transaction (the engine creates it, named by the property
 * SharkTransactionClassName): an engine transaction that also carries context properties for the
 * code running in it and synchronizations that run around its commit or rollback, as Spring's do
 * around a Spring transaction.
 */
public class ExtendedSharkTransaction extends JdbcSharkTransaction {

    private static final Logger log = Logger.getLogger(ExtendedSharkTransaction.class);

    /**
     * Each registered synchronization runs for one completion only: commit, rollback and release
     * take the list and empty it.
     */
    private final List<TransactionSynchronization> synchronizations = new ArrayList<TransactionSynchronization>();

    /**
     * Context properties are not cleared at commit or rollback; they last as long as this object.
     */
    private final Map<String, Object> contextProperties = new HashMap<String, Object>();

    public ExtendedSharkTransaction(Connection connection) {
        super(connection);
    }

    /**
     * Registers a synchronization for the current unit of work: its afterCommit runs only once
     * this transaction has committed; afterCompletion runs after the commit or the rollback.
     */
    public void addTransactionSynchronization(TransactionSynchronization synchronization) {
        synchronizations.add(synchronization);
    }

    public boolean containsContextProperty(String name) {
        return contextProperties.containsKey(name);
    }

    public Object getContextProperty(String name) {
        return contextProperties.get(name);
    }

    public void setContextProperty(String name, Object value) {
        contextProperties.put(name, value);
    }

    @Override
    public void commit() throws TransactionException {
        // Taken before beforeCommit runs, so a synchronization added during this commit waits for
        // the next completion or release.
        List<TransactionSynchronization> current = takeSynchronizations();
        try {
            for (TransactionSynchronization synchronization : current) {
                // false: the transaction is not read-only.
                synchronization.beforeCommit(false);
            }
            super.commit();
        } catch (TransactionException | RuntimeException | Error e) {
            // A failure before or in the commit leaves its outcome unknown. The synchronizations
            // see STATUS_UNKNOWN, and the failure is rethrown.
            afterCompletion(current, TransactionSynchronization.STATUS_UNKNOWN);
            throw e;
        }
        try {
            for (TransactionSynchronization synchronization : current) {
                synchronization.afterCommit();
            }
        } finally {
            // Runs even when an afterCommit throws. The later afterCommits are then skipped, but
            // every afterCompletion still sees COMMITTED.
            afterCompletion(current, TransactionSynchronization.STATUS_COMMITTED);
        }
    }

    @Override
    public void rollback() throws TransactionException {
        List<TransactionSynchronization> current = takeSynchronizations();
        try {
            super.rollback();
        } finally {
            afterCompletion(current, TransactionSynchronization.STATUS_ROLLED_BACK);
        }
    }

    /** Closing the connection loses what was not committed: pending synchronizations see a rollback. */
    @Override
    public void release() throws TransactionException {
        try {
            super.release();
        } finally {
            // After a commit or rollback the list is empty, so only synchronizations added since
            // then are told here.
            afterCompletion(takeSynchronizations(), TransactionSynchronization.STATUS_ROLLED_BACK);
        }
    }

    private List<TransactionSynchronization> takeSynchronizations() {
        List<TransactionSynchronization> current = new ArrayList<TransactionSynchronization>(synchronizations);
        synchronizations.clear();
        return current;
    }

    /** As in Spring, a failing afterCompletion is logged and does not stop the others. */
    private static void afterCompletion(List<TransactionSynchronization> current, int status) {
        for (TransactionSynchronization synchronization : current) {
            try {
                synchronization.afterCompletion(status);
            } catch (RuntimeException e) {
                log.error("afterCompletion of " + synchronization + " failed", e);
            }
        }
    }
}
