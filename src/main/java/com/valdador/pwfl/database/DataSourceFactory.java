package com.valdador.pwfl.database;

import java.util.Optional;

import javax.sql.DataSource;

/**
 * Holds the data source of the system's own database, bound once at start.
 */
public class DataSourceFactory {

    /**
     * Static, so there is one data source per JVM; binding again replaces it for all later
     * callers.
     */
    private static DataSource dataSource;

    public static void bindDataSource(DataSource boundDataSource) {
        dataSource = boundDataSource;
    }

    public static Optional<DataSource> findDataSource() {
        return Optional.ofNullable(dataSource);
    }

    public static DataSource getDataSource() {
        return findDataSource().orElseThrow(() -> new IllegalStateException("No data source is bound"));
    }
}
