package com.valdador.pwfl.database;

import java.util.Optional;

import javax.sql.DataSource;

/**
 * Holds the data source of the database of plugins, bound once at start.
 */
public class PluginDataSourceFactory {

    private static DataSource dataSource;

    public static void bindDataSource(DataSource boundDataSource) {
        dataSource = boundDataSource;
    }

    public static Optional<DataSource> findDataSource() {
        // Empty until bindDataSource has run with a data source; no getter here throws instead.
        return Optional.ofNullable(dataSource);
    }
}
