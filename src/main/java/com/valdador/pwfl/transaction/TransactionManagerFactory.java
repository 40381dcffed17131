package com.valdador.pwfl.transaction;

import com.valdador.pwfl.util.SpringContext;

import org.springframework.transaction.PlatformTransactionManager;

/**
 * The transaction managers of the Spring context.
 */
public class TransactionManagerFactory {

    public static PlatformTransactionManager getHibernateTransactionManager() {
        return SpringContext.getInstance().getBean("transactionManager", PlatformTransactionManager.class);
    }
}
