package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.transaction.TransactionManagerFactory;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.orm.hibernate4.SessionFactoryUtils;
import org.springframework.transaction.support.TransactionTemplate;

import com.valdador.pwfl.util.SpringContext;

/**
 * Runs a piece of work in a transaction: a Hibernate one of the Spring context (joining the
 * current one if there is one), a JDBC connection of that transaction, or an engine transaction
 * (likewise joining the current one).
 */
public class TransactionWrapper {

    /**
     * Stateless, so one instance serves every caller.
     */
    private static final TransactionWrapper INSTANCE = new TransactionWrapper();

    public interface HibernateCallable<T> {
        T call(Session session);
    }

    public interface HibernateRunnable {
        void runHibernate(Session session);
    }

    public interface JdbcCallable<T> {
        T call(Connection connection) throws SQLException;
    }

    public interface SharkCallable<T> {
        T call(SharkTransaction transaction) throws Exception;
    }

    public static TransactionWrapper get() {
        return INSTANCE;
    }

    public <T> T doInHibernateTransaction(HibernateCallable<T> callable) {
        SessionFactory sessionFactory = SpringContext.getBean(SessionFactory.class);
        // The default definition joins the thread's Hibernate transaction if there is one. A
        // RuntimeException from the work rolls it back.
        return new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager())
                .execute(status -> callable.call(sessionFactory.getCurrentSession()));
    }

    public void doInHibernateTransaction(HibernateRunnable runnable) {
        doInHibernateTransaction((HibernateCallable<Object>) session -> {
            runnable.runHibernate(session);
            return null;
        });
    }

    public <T> T doInJdbcConnection(JdbcCallable<T> callable) {
        DataSource dataSource = SessionFactoryUtils.getDataSource(SpringContext.getBean(SessionFactory.class));
        return new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager()).execute(status -> {
            // The connection of the Hibernate transaction. releaseConnection leaves a
            // transaction-bound connection open for it.
            Connection connection = DataSourceUtils.getConnection(dataSource);
            try {
                return callable.call(connection);
            } catch (SQLException e) {
                // Wrapped unchecked so that the TransactionTemplate rolls back and the lambda
                // needs no throws clause.
                throw new IllegalStateException(e);
            } finally {
                DataSourceUtils.releaseConnection(connection, dataSource);
            }
        });
    }

    /**
     * Runs the work in the thread's engine transaction (of a SharkTransactionTemplate), which is
     * left to its owner to commit or roll back, or else in a new one of its own.
     */
    public <T> T doInSharkTransaction(SharkCallable<T> callable) {
        // Only a transaction of the shared manager is joined. One created here is not bound to the
        // thread, so a nested call creates another.
        SharkTransaction transaction = TransactionManagerFactory.getSharkTransactionManager().getCurrentTransaction();
        boolean own = transaction == null;
        try {
            if (own) {
                transaction = Shark.getInstance().createTransaction();
            }
            T result = callable.call(transaction);
            if (own) {
                transaction.commit();
            }
            return result;
        } catch (Exception e) {
            // transaction is still null when createTransaction threw.
            if (own && transaction != null) {
                try {
                    transaction.rollback();
                } catch (Exception rollbackFailure) {
                    e.addSuppressed(rollbackFailure);
                }
            }
            // Checked exceptions become IllegalStateException. In a joined transaction nothing is
            // marked here; the owning template rolls back if the exception reaches it.
            throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
        } finally {
            // Errors are not caught above, so they get no rollback. The release still runs, and
            // pending synchronizations then see a rollback.
            if (own && transaction != null) {
                try {
                    transaction.release();
                } catch (Exception ignored) {
                    // the connection is gone already
                }
            }
        }
    }
}
