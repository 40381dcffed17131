/*
 * Tells the supported database products apart from the name of the Hibernate dialect class.
 */
package com.talrarex.database.hibernate;

/**
 * Database product behind the Hibernate dialect in use.
 */
public enum DatabaseVendor {
    PostgreSQL,
    SQLServer,
    Oracle10g,
    DB2;

    static DatabaseVendor fromDialect(String dialectClassName) {
        // Only the simple class name is compared, so org.hibernate.dialect.PostgreSQL9Dialect
        // gives PostgreSQL, and every Oracle dialect maps to Oracle10g.
        String name = dialectClassName.substring(dialectClassName.lastIndexOf('.') + 1);
        if (name.startsWith("PostgreSQL")) {
            return PostgreSQL;
        } else if (name.startsWith("SQLServer")) {
            return SQLServer;
        } else if (name.startsWith("Oracle")) {
            return Oracle10g;
        } else if (name.startsWith("DB2")) {
            return DB2;
        }
        throw new IllegalStateException("Unsupported dialect: " + dialectClassName);
    }
}
