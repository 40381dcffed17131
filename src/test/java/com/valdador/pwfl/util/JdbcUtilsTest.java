/*
 * Checks the JdbcUtils schema queries against a throwaway table on the test database's data
 * source. It covers column type, column and table existence, and the database type name.
 */
package com.valdador.pwfl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.database.NativeSqlUtils;
import com.valdador.pwfl.test.TestContext;

import java.sql.Connection;
import java.sql.Statement;
import java.sql.Types;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

class JdbcUtilsTest {

    @Test
    void readsTheSchemaOfATable() throws Exception {
        TestContext.start();
        DataSource dataSource = DataSourceFactory.getDataSource();
        NativeSqlUtils.setDialect(HibernateUtil.getDialect());
        // A random suffix gives each run its own table, which the finally block drops even when an
        // assertion fails.
        String table = "jdbc_utils_" + UUID.randomUUID().toString().substring(0, 8);
        execute(dataSource, "CREATE TABLE " + table + " (id bigint, title varchar(40))");
        try {
            // PostgreSQL stores the unquoted names in lower case, yet TITLE matches, so the
            // lookups must ignore the case of the given name.
            assertTrue(JdbcUtils.isColumnType(table, "TITLE", Types.VARCHAR, dataSource));
            assertTrue(JdbcUtils.isColumnType(table, "id", Types.BIGINT, dataSource));
            assertFalse(JdbcUtils.isColumnType(table, "id", Types.VARCHAR, dataSource));
            // A column that does not exist yields false rather than an exception.
            assertFalse(JdbcUtils.isColumnType(table, "missing", Types.VARCHAR, dataSource));

            assertTrue(JdbcUtils.doesColumnExists(table.toUpperCase(), "Title", dataSource));
            assertFalse(JdbcUtils.doesColumnExists(table, "missing", dataSource));
            // A quote in a name stays inside the literal instead of ending it.
            assertFalse(JdbcUtils.doesColumnExists(table, "x' OR '1'='1", dataSource));

            assertTrue(JdbcUtils.doesTableExist(table, dataSource));
            assertFalse(JdbcUtils.doesTableExist(table + "_missing", dataSource));
            assertEquals("PostgreSQL", JdbcUtils.getDbType(dataSource));
        } finally {
            execute(dataSource, "DROP TABLE " + table);
        }
    }

    private static void execute(DataSource dataSource, String sql) throws Exception {
        // Uses a pooled connection of its own, outside the transaction wrapper. JDBC connections
        // commit each statement by default, so the table is visible to the connections the checks
        // open.
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }
}
