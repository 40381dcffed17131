package com.valdador.pwfl.database.embedded;

import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.config.home.HomeDirectory;

import io.zonky.test.db.postgres.embedded.EmbeddedPostgres;

import java.io.IOException;
import java.io.UncheckedIOException;

import lombok.extern.slf4j.Slf4j;

/**
 * A PostgreSQL server started by the application itself, for when no database is configured: its
 * binaries come with the application and its data is kept in the home directory's database folder,
 * so the data outlives restarts. It listens on a free local port chosen at each start.
 */
@Slf4j
public class EmbeddedDatabase {

    /**
     * Folder in the home directory holding the data; a different name would start an empty
     * database.
     */
    static final String DATA_FOLDER = "database";
    static final String DATABASE_NAME = "postgres";
    static final String USERNAME = "postgres";

    private final HomeDirectory homeDirectory;

    private EmbeddedPostgres postgres;

    public EmbeddedDatabase(HomeDirectory homeDirectory) {
        this.homeDirectory = homeDirectory;
    }

    /**
     * Starts the server (creating its data folder on first start) and returns the connection to its
     * database.
     */
    public synchronized DatabaseConfig.Connection start() {
        try {
            // setCleanDataDirectory(false) keeps the data of earlier starts instead of deleting
            // the folder on close.
            postgres = EmbeddedPostgres.builder()
                    .setDataDirectory(homeDirectory.path(DATA_FOLDER))
                    .setCleanDataDirectory(false)
                    .start();
        }
        catch (IOException e) {
            throw new UncheckedIOException("Cannot start the embedded database", e);
        }
        log.info("Embedded database started on port {} with data in [{}]", postgres.getPort(), homeDirectory.path(DATA_FOLDER));
        // There is no password, and the server is reached as postgres on localhost. The port
        // changes at each start, so the connection must be taken again after every start.
        return new DatabaseConfig.Connection(DatabaseConfig.Type.POSTGRESQL, "localhost", postgres.getPort(),
                DATABASE_NAME, USERNAME, null);
    }

    /**
     * Does nothing when not started or already stopped. A failing close is logged and the instance
     * is dropped anyway, so start() may run again.
     */
    public synchronized void stop() {
        if (postgres == null) {
            return;
        }
        try {
            postgres.close();
        }
        catch (IOException e) {
            log.error("Cannot stop the embedded database: " + e.getMessage(), e);
        }
        postgres = null;
    }
}
