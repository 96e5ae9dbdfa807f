package com.valdador.pwfl.config.home;

import java.nio.file.Path;

import lombok.Value;

/**
 * The home directory that a strategy found.
 */
@Value
public class HomeDirectoryResult {

    HomeDirectoryStrategy strategy;
    Path path;

    /**
     * The home directory itself, created on disk; it counts as set by the user unless the default
     * strategy found it.
     */
    public HomeDirectory getHomeDirectory() {
        return new HomeDirectory(path, strategy.isUserConfig());
    }
}
