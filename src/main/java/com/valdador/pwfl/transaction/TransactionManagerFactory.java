package com.valdador.pwfl.transaction;

import com.valdador.pwfl.util.SpringContext;

import org.springframework.transaction.PlatformTransactionManager;

/**
 * The transaction managers: the Hibernate one of the Spring context, and the one of engine
 * transactions.
 */
public class TransactionManagerFactory {

    /**
     * One instance for the application: transactions are bound under the manager as key. Templates
     * and TransactionWrapper see each other's transactions only through this instance.
     */
    private static final SharkTransactionManager SHARK_TRANSACTION_MANAGER = new SharkTransactionManager();

    public static PlatformTransactionManager getHibernateTransactionManager() {
        // Looked up by the bean name "transactionManager" on every call.
        return SpringContext.getInstance().getBean("transactionManager", PlatformTransactionManager.class);
    }

    /**
     * Kept out of the Spring context, so that the Hibernate manager stays its only
     * PlatformTransactionManager.
     */
    public static SharkTransactionManager getSharkTransactionManager() {
        return SHARK_TRANSACTION_MANAGER;
    }
}
