/*
 * Checks, on Microsoft SQL Server only, that a database which has no tables yet uses one of the
 * accepted collations, and throws otherwise. validateDatabase opens a connection from the shared
 * data source and asks databaseIsEmpty to count the tables in the connection's catalog. Only when
 * that count is zero does it read the collation and compare it with the enum names. Other database
 * products and databases that already have tables pass without any check.
 */
package com.talrarex.database;

import com.valdador.pwfl.database.DataSourceFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.stream.Collectors;

import liquibase.exception.DatabaseException;

import org.apache.commons.lang3.EnumUtils;

public class DataBaseValidator {

    /**
     * Each constant name is the exact collation string that is accepted, so adding a constant
     * widens the accepted set.
     */
    private enum SupportedCollation {
        Polish_CI_AI,
        Polish_100_CI_AI,
        Polish_100_CI_AI_SC,
        Polish_100_CI_AI_SC_UTF8
    }

    public void validateDatabase() throws Exception {
        try (Connection connection = DataSourceFactory.getDataSource().getConnection()) {
            // For any other product name the method does nothing.
            if (connection.getMetaData().getDatabaseProductName().equals("Microsoft SQL Server")) {
                String dataBaseName = connection.getCatalog();

                // Once any table exists, the collation is not read at all.
                if (databaseIsEmpty(connection, dataBaseName)) {
                    String sql = "SELECT convert(varchar(100),DATABASEPROPERTYEX(?,'collation')) AS Collation";
                    PreparedStatement statement = connection.prepareStatement(sql);
                    statement.setString(1, dataBaseName);
                    ResultSet resultSet = statement.executeQuery();

                    // Starts as an empty string so the error message can still be built when the
                    // query returns no row.
                    String collation = "";
                    if (resultSet.next()) {
                        collation = resultSet.getString("Collation");
                        // isValidEnum is case-sensitive and gives false for null, so
                        // "polish_ci_ai" or a null collation falls through to the exception.
                        if (EnumUtils.isValidEnum(SupportedCollation.class, collation)) {
                            return;
                        }
                    }
                    String supportedCollations = Arrays.stream(SupportedCollation.values())
                            .map(SupportedCollation::toString)
                            .collect(Collectors.joining(", "));
                    throw new DatabaseException("Unsupported database collation value " + collation + ". Supported values: " + supportedCollations);
                }
            }
        }
    }

    private boolean databaseIsEmpty(Connection connection, String dataBaseName) throws SQLException {
        // Counts distinct table names in the column metadata for this catalog, so the result is
        // zero only when no table in the catalog has listed columns.
        String sql = "SELECT COUNT(DISTINCT TABLE_NAME) as tables_count " +
                "FROM INFORMATION_SCHEMA.COLUMNS " +
                "WHERE TABLE_CATALOG = ?;";

        PreparedStatement statement = connection.prepareStatement(sql);
        statement.setString(1, dataBaseName);
        ResultSet resultSet = statement.executeQuery();
        if (resultSet.next()) {
            return resultSet.getInt("tables_count") == 0;
        }

        // An aggregate COUNT without GROUP BY yields one row, so this is reached only if the
        // driver returns none.
        throw new SQLException("The result set checking whether the MSSQL database is empty has no current row.");
    }
}
