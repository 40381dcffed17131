package com.talrarex.util.reports.view;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.valdador.pwfl.database.DBUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The SQL query of a view with its columns: their names (lower case) and types, read from the
 * database when the query is made, so a query the database rejects is refused at once.
 */
public class ViewQuery {

    private final String sql;

    /** column name (lower case) -> type name, in the order of the query's columns */
    private final Map<String, String> types;

    public ViewQuery(String sql) throws SQLException {
        this.sql = sql;
        // Building a ViewQuery opens a database connection and runs the query once to read its
        // columns.
        this.types = readColumnTypes(sql);
    }

    public String toSQL() {
        return sql;
    }

    /**
     * The names of the query's columns, lower case, in their order.
     */
    public Iterable<String> variableSet() {
        return types.keySet();
    }

    /**
     * The type of the column: STRING, INTEGER, FLOAT, BOOLEAN, DATE or DATETIME; null for a name
     * the query has no column of.
     */
    public String type(String name) {
        // Names are stored in lower case, so the lookup ignores case: "Amount" finds "amount".
        return name == null ? null : types.get(name.toLowerCase(Locale.ROOT));
    }

    private static Map<String, String> readColumnTypes(String sql) throws SQLException {
        Connection connection = DBUtils.connectToDB();
        try (Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery(NativeDatabase.getImplementation().getLimitQuery(sql, 0))) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            Map<String, String> types = new LinkedHashMap<>();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                // The label is used, not the name, so aliases count. Labels equal up to case keep
                // one entry, with the later type, at the first place.
                types.put(metaData.getColumnLabel(i).toLowerCase(Locale.ROOT), typeName(metaData.getColumnType(i)));
            }
            return types;
        } finally {
            // Statement and result set are closed first by try-with-resources, and the connection
            // is closed even when the query fails.
            DBUtils.closeConnection(connection);
        }
    }

    private static String typeName(int sqlType) {
        switch (sqlType) {
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
            return "INTEGER";
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
        // NUMERIC and DECIMAL count as FLOAT even without decimal places.
        case Types.NUMERIC:
        case Types.DECIMAL:
            return "FLOAT";
        case Types.BIT:
        case Types.BOOLEAN:
            return "BOOLEAN";
        case Types.DATE:
            return "DATE";
        case Types.TIME:
        case Types.TIMESTAMP:
        case Types.TIME_WITH_TIMEZONE:
        case Types.TIMESTAMP_WITH_TIMEZONE:
            return "DATETIME";
        default:
            // Every other SQL type, e.g. VARCHAR or CLOB, is treated as STRING.
            return "STRING";
        }
    }
}
