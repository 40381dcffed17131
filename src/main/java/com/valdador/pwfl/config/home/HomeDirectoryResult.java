package com.valdador.pwfl.config.home;

import java.nio.file.Path;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The home directory that {@link HomeDirectory#resolve} found, with the strategy that found it.
 */
@RequiredArgsConstructor
public class HomeDirectoryResult {

    private final HomeDirectory homeDirectory;
    @Getter
    private final HomeDirectory.Strategy strategy;

    public HomeDirectory homeDirectory() {
        return homeDirectory;
    }

    /**
     * Already absolute and normalized by HomeDirectory's constructor.
     */
    public Path getPath() {
        return homeDirectory.getLocation();
    }
}
