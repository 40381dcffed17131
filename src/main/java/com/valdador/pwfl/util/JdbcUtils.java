package com.valdador.pwfl.util;

import com.valdador.pwfl.database.NativeSqlUtils;
import com.valdador.pwfl.util.exception.ServiceException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * Static helpers that each take a connection from the given DataSource and release it again, turning
 * every SQLException into a ServiceException.
 */
public class JdbcUtils {

	private static Logger log = Logger.getLogger(JdbcUtils.class);

	/**
	 * Metoda sprawdza czy kolumna o podanym typie istnieje w tabeli
	 * 
	 * @param tableName
	 *            - nazwa tabeli
	 * @param columnName
	 *            - nazwa kolumny
	 * @param type
	 *            - typ kolumny
	 * @return <code>true</code> jeœli kolumna jest w tabeli i ma podany typ
	 */
	static public boolean isColumnType(
			final String tableName,
			final String columnName,
			final int type,
			final DataSource ds) {
		Connection con = DataSourceUtils.getConnection(ds);
		ResultSet rs = null;
		Statement s = null;
		boolean isType = false;

		try {
			s = con.createStatement();
			// Runs a full select only to read the result metadata; the table name is concatenated
			// as is, so it must be a plain table name.
			rs = s.executeQuery("select * from " + tableName);
			ResultSetMetaData rsmd = rs.getMetaData();
			int numberOfColumns = rsmd.getColumnCount();
			int colType = 0;
			boolean exist = false;

			for (int i = 1; i <= numberOfColumns; i++) {
				// Name matching ignores case, since drivers may report column names in a different
				// case than the caller passes.
				if (columnName.equalsIgnoreCase(rsmd.getColumnName(i))) {
					exist = true;
					colType = rsmd.getColumnType(i);
					i = numberOfColumns + 1;
					break;
				}
			}
			// A missing column returns false from inside try, so the finally block still closes
			// the statement and connection.
			if (!exist)
				return false;

			log.info("colName: " + columnName);
			log.info("colType: " + colType);
			// Types are compared as java.sql.Types codes, so the caller must pass a Types constant
			// such as Types.VARCHAR.
			if (colType == type)
				isType = true;
			else
				isType = false;
		} catch (SQLException e) {
			log.error("Błąd podczas sprawdzania czy kolumna istnieje. Tabela: "
					+ tableName);
			throw new ServiceException(
					"Błąd podczas sprawdzania czy kolumna istnieje. Tabela: "
							+ tableName, e);
		} finally {
			try {
				if (s != null)
					s.close();
				if (rs != null)
					rs.close();
				DataSourceUtils.releaseConnection(con, ds);
			} catch (SQLException e) {
				throw new ServiceException("Błąd podczas zamykania połączenia",
						e);
			}
		}

		return isType;
	}

	/**
	 * Metoda sprawdza czy kolumna istnieje w tabeli
	 * 
	 * @param tableName
	 *            - nazwa tabeli
	 * @param columnName
	 * @param ds
	 * @return <code>true</code> jeœli kolumna istnieje
	 */
	static public boolean doesColumnExists(
			final String tableName,
			final String columnName,
			final DataSource ds) {
		log.info("Sprawdzanie czy w tabeli " + tableName
				+ " istenije kolumna " + columnName);

		// The query text depends on the database dialect; any returned row means the column
		// exists.
		String query = NativeSqlUtils.doesColumnExistQuery(tableName,
				columnName);
		log.info("zapytanie: " + query);

		Connection con = DataSourceUtils.getConnection(ds);
		ResultSet rs = null;
		Statement s = null;

		try {
			s = con.createStatement();
			rs = s.executeQuery(query);

			/* kolumna istnieje */
			if (rs.next())
				return true;
			else
				return false;

		} catch (SQLException e) {
			log.error("Błąd podczas sprawdzania czy kolumna istnieje. Tabela: "
					+ tableName);
			throw new ServiceException(
					"Błąd podczas sprawdzania czy kolumna istnieje. Tabela: "
							+ tableName, e);
		} finally {
			try {
				if (s != null)
					s.close();
				if (rs != null)
					rs.close();
				DataSourceUtils.releaseConnection(con, ds);
			} catch (SQLException e) {
				throw new ServiceException("Błąd podczas zamykania połączenia",
						e);
			}
		}

	}

	/**
	 * Metoda sprawdza czy tabela istnieje w bazie danych.
	 * 
	 * @param tableName
	 *            - nazwa tabeli
	 * @param ds
	 *            - obiekt Datasource
	 * @return <code>true</code> jeœli tabela istnieje
	 */
	static public boolean doesTableExist(
			String tableName,
			final DataSource ds) {
		Connection con = DataSourceUtils.getConnection(ds);
		ResultSet rs = null;
		Statement s = null;

		try {
			// The product name is read from the metadata of this method's own connection.
			DatabaseMetaData meta = con.getMetaData();
			String dbProductName = meta.getDatabaseProductName();
			// DB2 and Oracle store unquoted table names in upper case, and getTables matches the
			// name pattern case-sensitively, so the name is upper-cased for them.
			if (StringUtils.containsIgnoreCase(dbProductName, "db2")
					|| StringUtils.containsIgnoreCase(dbProductName, "oracle"))
				tableName = tableName.toUpperCase();
			// The name is used as a LIKE pattern, so "_" and "%" in it match any character.
			rs = meta.getTables(null, null, tableName, null);
			// Any matching table of any type, in any catalog or schema, counts as existing.
			if (rs.next()) {
				return true;
			} else {
				return false;
			}
		} catch (SQLException e) {
			log.error("Błąd podczas sprawdzania czy kolumna istnieje. Tabela: "
					+ tableName);
			throw new ServiceException(
					"Błąd podczas sprawdzania czy kolumna istnieje. Tabela: "
							+ tableName, e);
		} finally {
			try {
				// No statement is created here, so s is always null; rs is closed and con
				// released.
				if (s != null)
					s.close();
				if (rs != null)
					rs.close();
				DataSourceUtils.releaseConnection(con, ds);
			} catch (SQLException e) {
				throw new ServiceException("Błąd podczas zamykania połączenia",
						e);
			}
		}
	}

	/**
	 * Metoda zwraca nazwę typu bazy danych.
	 * 
	 * @param ds
	 *            - {@link DataSource}
	 * @return - nazwa typu bazy danych
	 */
	public static String getDbType(DataSource ds) {
		
		Connection conn = DataSourceUtils.getConnection(ds);
		try {
			DatabaseMetaData meta = conn.getMetaData();
			log.info("DBProductName: "
					+ meta.getDatabaseProductName());
			log.info("DBProductVersion: "
					+ meta.getDatabaseProductVersion());
			// Returns the product name as the driver reports it; callers test it with
			// case-insensitive substring checks.
			return meta.getDatabaseProductName();
		} catch (SQLException e) {
			throw new ServiceException(
					"Błąd podczas sprawdzania typu bazy danych", e);
		} finally {
			DataSourceUtils.releaseConnection(conn, ds);
		}
	}
}
