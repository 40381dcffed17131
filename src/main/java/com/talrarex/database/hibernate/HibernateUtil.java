/*
 * Gives static access to the Spring context's Hibernate session factory, its dialect and database
 * product. It also keeps a thread-bound session context and checks table existence through a
 * connection of the factory's data source.
 */
package com.talrarex.database.hibernate;

import com.valdador.pwfl.util.SpringContext;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.context.internal.ThreadLocalSessionContext;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.orm.hibernate4.SessionFactoryUtils;

/**
 * Access to the Hibernate session factory of the Spring context. {@link #getSession()} gives the
 * thread's own session, apart from any Spring transaction: the caller begins and commits its
 * transaction, and the session is closed when that transaction ends.
 */
public class HibernateUtil {

    /**
     * The context keeps one session per thread; it is cached together with the factory it was
     * built for.
     */
    private static ThreadLocalSessionContext threadContext;
    private static SessionFactory threadContextFactory;

    public static SessionFactory getSessionFactory() {
        return SpringContext.getBean(SessionFactory.class);
    }

    public static Session getSession() {
        return getThreadContext(getSessionFactory()).currentSession();
    }

    private static synchronized ThreadLocalSessionContext getThreadContext(SessionFactory sessionFactory) {
        // The context is rebuilt when the bean lookup returns a different factory instance;
        // synchronized keeps the two fields replaced together.
        if (threadContext == null || threadContextFactory != sessionFactory) {
            threadContext = new ThreadLocalSessionContext((SessionFactoryImplementor) sessionFactory);
            threadContextFactory = sessionFactory;
        }
        return threadContext;
    }

    public static Dialect getDialect() {
        return ((SessionFactoryImplementor) getSessionFactory()).getDialect();
    }

    public static DatabaseVendor getDatabaseVendor() {
        return DatabaseVendor.fromDialect(getDialect().getClass().getName());
    }

    /**
     * Whether a table of this name exists, in any letter case.
     */
    public static boolean tableExists(String tableName) {
        javax.sql.DataSource dataSource = SessionFactoryUtils.getDataSource(getSessionFactory());
        // DataSourceUtils hands out the connection bound to the current Spring transaction, if
        // there is one, and the finally block gives it back.
        Connection connection = DataSourceUtils.getConnection(dataSource);
        try {
            // Databases store unquoted names in different case (PostgreSQL in lower case, Oracle
            // and DB2 in upper case), so the exact, lower-case and upper-case forms are each
            // tried.
            for (String name : new String[] { tableName, tableName.toLowerCase(), tableName.toUpperCase() }) {
                try (ResultSet rs = connection.getMetaData().getTables(null, null, name, new String[] { "TABLE" })) {
                    if (rs.next()) {
                        return true;
                    }
                }
            }
            return false;
        } catch (SQLException e) {
            // A metadata failure surfaces as an unchecked exception.
            throw new IllegalStateException(e);
        } finally {
            DataSourceUtils.releaseConnection(connection, dataSource);
        }
    }
}
