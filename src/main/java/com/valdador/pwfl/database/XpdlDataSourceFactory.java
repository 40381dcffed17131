package com.valdador.pwfl.database;

import java.util.Optional;

import javax.sql.DataSource;

/**
 * Holds the data source of the database of process definitions (XPDL), bound once at start.
 */
public class XpdlDataSourceFactory {

    private static DataSource dataSource;

    public static void bindDataSource(DataSource boundDataSource) {
        dataSource = boundDataSource;
    }

    public static Optional<DataSource> findDataSource() {
        // Empty until bindDataSource has run with a data source; unlike the system database, there
        // is no throwing getter.
        return Optional.ofNullable(dataSource);
    }
}
