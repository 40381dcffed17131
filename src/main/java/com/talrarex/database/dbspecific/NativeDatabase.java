package com.talrarex.database.dbspecific;

import com.talrarex.database.hibernate.DatabaseVendor;
import com.talrarex.database.hibernate.HibernateUtil;

/**
 * SQL that differs between database products, for the native queries of the system. The
 * implementation for the database in use is picked from the Hibernate dialect.
 */
public abstract class NativeDatabase {

    private static final String SHARK_OBJECT_ID_COLUMN_NAME = "oid";

    private static volatile NativeDatabase implementation;

    /**
     * Name of the object id column of the workflow engine's tables (processdefinitions,
     * processstates, activities, ...), the column their references point to.
     */
    public static String getSharkObjectIdColumnName() {
        return SHARK_OBJECT_ID_COLUMN_NAME;
    }

    public static NativeDatabase getImplementation() {
        if (implementation == null) {
            implementation = forVendor(HibernateUtil.getDatabaseVendor());
        }
        return implementation;
    }

    private static NativeDatabase forVendor(DatabaseVendor vendor) {
        if (vendor == DatabaseVendor.PostgreSQL) {
            return new PostgreSQLNativeDatabase();
        }
        throw new UnsupportedOperationException("No native SQL for database " + vendor);
    }

    /**
     * The expression as text, e.g. to compare a numeric id with a text column.
     */
    public abstract String convertedToCharStatement(String expression);

    /**
     * The expression in upper case, to be compared with an upper-case value.
     */
    public abstract String getCaseInsensitiveComparisonQueryPart(String expression);

    /**
     * Statements creating the index table pm_idx000&lt;id&gt; of a document class (columns id,
     * fileid, expired, expiretion_date) and the sequence pm_idx000&lt;id&gt;_id_seq of its ids.
     */
    public abstract String[] getCreateDocumentsClassTableQueries(String docClassId);

    /**
     * Query giving one row, column currval, with the last value the sequence handed out, or null
     * when it has handed out none since it was created or reset.
     */
    public abstract String getCurrentSequenceValueQuery(String sequenceName);

    /**
     * Query giving a row when the sequence exists and none when it does not.
     */
    public abstract String getSequenceExistsQuery(String sequenceName);

    /**
     * Statement making the sequence start again from its start value.
     */
    public abstract String getResetSequenceValueQuery(String sequenceName);

    /**
     * Whether {@link #getResetSequenceValueQuery(String)} is run as an update rather than a
     * select.
     */
    public abstract boolean isResetSequenceValueQueryAnUpdate();

    /**
     * Expression for the current time in milliseconds since 1970, as the engine stores times.
     */
    public abstract String getCurrentTimestampInMillisecondsQueryPart();

    /**
     * The query limited to at most maxRows rows.
     */
    public abstract String getLimitQuery(String query, int maxRows);

    /**
     * Table hint that reads without taking locks, put after a table name in FROM; empty where
     * reads take no locks anyway.
     */
    public abstract String getNolock();

    /**
     * Length of the text columns added for document class indexes.
     */
    public abstract int getVarcharLength();

    /**
     * Query giving table_name and column_name of every column of the system's tables that holds
     * user logins, for renaming a user.
     */
    public abstract String getTablesAndColumnsForUsernameChangeQuery();

    /**
     * The start of the select list that the advanced search with contractors puts in front of
     * its columns: a row number ordered by process name.
     */
    public abstract String getSelectPartForAdvancedSearchContractor();
}
