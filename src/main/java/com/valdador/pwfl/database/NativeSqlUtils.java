package com.valdador.pwfl.database;

import org.hibernate.dialect.DB2Dialect;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.Oracle8iDialect;

/**
 * Native SQL that differs between database products, chosen by the Hibernate dialect set at start.
 */
public class NativeSqlUtils {

    /**
     * Must be set before doesColumnExistQuery runs, which throws otherwise.
     */
    private static Dialect dialect;

    public static void setDialect(Dialect databaseDialect) {
        dialect = databaseDialect;
    }

    /**
     * A query that returns a row when the table has the column; names match in any letter case.
     * The caller runs it as plain text, so the names go in as quoted literals.
     */
    public static String doesColumnExistQuery(String tableName, String columnName) {
        if (dialect == null) {
            throw new IllegalStateException("The database dialect is not set");
        }
        String table = literal(tableName);
        String column = literal(columnName);
        // Newer Oracle dialects extend Oracle8iDialect and land here too. Oracle and DB2 catalogs
        // store unquoted names in upper case, so only the arguments are upper-cased.
        if (dialect instanceof Oracle8iDialect) {
            return "SELECT 1 FROM user_tab_columns WHERE table_name = UPPER(" + table + ") AND column_name = UPPER(" + column + ")";
        }
        if (dialect instanceof DB2Dialect) {
            return "SELECT 1 FROM syscat.columns WHERE tabname = UPPER(" + table + ") AND colname = UPPER(" + column + ")";
        }
        // Other databases use the standard information_schema, lower-casing both sides because
        // products differ in the case they store.
        return "SELECT 1 FROM information_schema.columns WHERE LOWER(table_name) = LOWER(" + table
                + ") AND LOWER(column_name) = LOWER(" + column + ")";
    }

    private static String literal(String value) {
        return "'" + value.replace("'", "''") + "'";
    }
}
