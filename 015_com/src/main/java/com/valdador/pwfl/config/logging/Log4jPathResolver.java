package com.valdador.pwfl.config.logging;

import com.valdador.pwfl.config.home.HomeDirectory;

import java.io.File;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Class responsible for finding Log4j configuration file.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Slf4j
class Log4jPathResolver {

    /**
     * Name of log4j configuration file.
     */
    private static final String FILE = "log4j.xml";

    /**
     * Plus Workflow Home directory subfolder containing log4j configuration file.
     */
    private static final String CONFIG_PATH = "config";

    /**
     * Tries to find a log4j configuration file in specified home directory.
     * Configuration file name is described by {@link #FILE} field.
     * If there is no configuration file Optional.empty is returned.
     * @param homeDirectory Home Directory in which log4j configuration file will be searched.
     * @return Optional containing found log4j configuration file or Optional.empty if none found.
     */
    static Optional<Path> resolve(HomeDirectory homeDirectory) {
        final Path homePath = homeDirectory.path(CONFIG_PATH);
        // listFiles returns null when the path is not a directory or cannot be read.
        final File[] files = homePath.toFile().listFiles();
        // missing or unreadable config directory
        if (files == null) {
            return Optional.empty();
        }
        // The name is matched ignoring case and surrounding whitespace, so "Log4j.XML" also
        // matches. With several matches, the first in listFiles order wins, and that order is not
        // specified.
        return Stream.of(files)
      .filter(file -> file.getName().trim().toLowerCase().equals(FILE))
      .map(file -> file.toPath())
            .peek(path -> log.debug("Found log4j file [{}]", path.toString()))
            .findFirst();
    }
}
