/*
 * Builds the PostgreSQL text of each database-specific SQL piece. Expressions, names and queries
 * passed in go into the SQL as they are; only the sequence name of the existence query is quoted
 * as a literal.
 */
package com.talrarex.database.dbspecific;

/**
 * {@link NativeDatabase} for PostgreSQL.
 */
public class PostgreSQLNativeDatabase extends NativeDatabase {

    private static final int VARCHAR_LENGTH = 4000;

    @Override
    public String convertedToCharStatement(String expression) {
        return "CAST(" + expression + " AS varchar)";
    }

    @Override
    public String getCaseInsensitiveComparisonQueryPart(String expression) {
        return "UPPER(" + expression + ")";
    }

    /**
     * One statement: the bigserial id column brings its sequence pm_idx000&lt;id&gt;_id_seq,
     * which goes when the table is dropped.
     */
    @Override
    public String[] getCreateDocumentsClassTableQueries(String docClassId) {
        return new String[] { "CREATE TABLE pm_idx000" + docClassId + " ("
                + "id bigserial PRIMARY KEY, "
                + "fileid bigint, "
                + "expired integer DEFAULT 0 NOT NULL, "
                + "expiretion_date timestamp)" };
    }

    @Override
    public String getCurrentSequenceValueQuery(String sequenceName) {
        // Before the first nextval, last_value already holds the start value but is_called is
        // false, so the CASE yields null there.
        return "SELECT CASE WHEN is_called THEN last_value END AS currval FROM " + sequenceName;
    }

    @Override
    public String getSequenceExistsQuery(String sequenceName) {
        // to_regclass gives null for an unknown name instead of failing, so the query returns no
        // row; relkind 'S' leaves out tables of the same name.
        return "SELECT c.relname FROM pg_class c WHERE c.oid = to_regclass(" + literal(sequenceName) + ") AND c.relkind = 'S'";
    }

    @Override
    public String getResetSequenceValueQuery(String sequenceName) {
        // RESTART without a value goes back to the sequence's start value and returns no rows,
        // hence the update flag below.
        return "ALTER SEQUENCE " + sequenceName + " RESTART";
    }

    @Override
    public boolean isResetSequenceValueQueryAnUpdate() {
        return true;
    }

    @Override
    public String getCurrentTimestampInMillisecondsQueryPart() {
        // EXTRACT(EPOCH) gives seconds with a fraction; times 1000 and cast to bigint that becomes
        // milliseconds, e.g. 1.5 s gives 1500.
        return "CAST(EXTRACT(EPOCH FROM CURRENT_TIMESTAMP) * 1000 AS bigint)";
    }

    @Override
    public String getLimitQuery(String query, int maxRows) {
        // Wrapping the query as a subquery keeps any ORDER BY or LIMIT of its own.
        return "SELECT * FROM (" + query + ") limited_query LIMIT " + maxRows;
    }

    @Override
    public String getNolock() {
        // PostgreSQL has no table hints, so nothing is put after the table name.
        return "";
    }

    @Override
    public int getVarcharLength() {
        return VARCHAR_LENGTH;
    }

    /**
     * Text columns of the current schema's tables named like a user column (containing "user")
     * or one of the columns that hold a login under another name.
     */
    @Override
    public String getTablesAndColumnsForUsernameChangeQuery() {
        return "SELECT c.table_name, c.column_name FROM information_schema.columns c "
                + "JOIN information_schema.tables t ON t.table_schema = c.table_schema AND t.table_name = c.table_name "
                + "WHERE c.table_schema = current_schema() AND t.table_type = 'BASE TABLE' "
                + "AND c.data_type IN ('character varying', 'character', 'text') "
                + "AND (c.column_name LIKE '%user%' "
                + "OR c.column_name IN ('resourceid', 'resourcerequesterid', 'ownerid', 'substitute', 'substituted')) "
                + "ORDER BY c.table_name, c.column_name";
    }

    @Override
    public String getSelectPartForAdvancedSearchContractor() {
        return "SELECT ROW_NUMBER() OVER (ORDER BY procname) AS rownumber, ";
    }

    private static String literal(String value) {
        // Doubles each single quote, so the name a'b becomes 'a''b'.
        return "'" + value.replace("'", "''") + "'";
    }
}
