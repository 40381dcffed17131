/*
 * Reads the application's configuration at start. read loads database.properties from
 * config-defaults/ on the classpath, lays the home directory's copy over it, and turns the result
 * into DatabaseProperties. The home directory and the database settings are then held in final
 * fields that have no setters.
 */
package com.valdador.pwfl.config;

import com.valdador.pwfl.config.database.DatabaseProperties;
import com.valdador.pwfl.config.home.HomeDirectory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import lombok.Getter;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * The configuration of the application: each file of the home directory's config folder laid over
 * the file of the same name in config-defaults/ on the classpath.
 */
@Getter
public class Config {

    static final String DEFAULTS_LOCATION = "config-defaults/";
    static final String CONFIG_FOLDER = "config/";
    static final String DATABASE_FILE = "database.properties";

    private final HomeDirectory homeDirectory;
    private final DatabaseProperties databaseProperties;

    private Config(HomeDirectory homeDirectory, DatabaseProperties databaseProperties) {
        this.homeDirectory = homeDirectory;
        this.databaseProperties = databaseProperties;
    }

    public static Config read(HomeDirectory homeDirectory) throws IOException {
        return new Config(homeDirectory, new DatabaseProperties(load(homeDirectory, DATABASE_FILE)));
    }

    /**
     * Loads the defaults first so that keys missing from the home file keep their default values,
     * while keys present in both take the home file's value. If the defaults file is missing from
     * the classpath, the read fails with an IOException.
     */
    private static Properties load(HomeDirectory homeDirectory, String fileName) throws IOException {
        Properties properties = PropertiesLoaderUtils.loadProperties(new ClassPathResource(DEFAULTS_LOCATION + fileName));
        // Resolves against the home directory, e.g. config/database.properties; if that file does
        // not exist, the defaults stand unchanged.
        Path file = homeDirectory.path(CONFIG_FOLDER + fileName);
        if (Files.exists(file)) {
            PropertiesLoaderUtils.fillProperties(properties, new FileSystemResource(file.toFile()));
        }
        return properties;
    }
}
