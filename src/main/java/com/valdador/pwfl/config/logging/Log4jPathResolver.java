/*
 * Looks for a Log4j configuration file named log4j2.xml in the home directory's config folder. It
 * returns that file's path if found, and an empty Optional when the folder does not exist or has
 * no such file.
 */
package com.valdador.pwfl.config.logging;

import com.valdador.pwfl.config.home.HomeDirectory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Slf4j
class Log4jPathResolver {
    private static final String FILE = "log4j2.xml";
    private static final String CONFIG_PATH = "config";

    static Optional<Path> resolve(HomeDirectory homeDirectory) {
        // Going through HomeDirectory.path keeps the lookup inside the home directory.
        Path homePath = homeDirectory.path(CONFIG_PATH);

        if (Files.exists(homePath)) {
            File[] files = homePath.toFile().listFiles();
            // Names are trimmed and lowercased before comparing, so "Log4j2.XML" also matches; if
            // several names match, the first one listFiles returns wins.
            return Stream.of(files)
                    .filter(f -> f.getName().trim().toLowerCase().equals(FILE))
                    .map(File::toPath)
                    .peek(path -> log.info("Found log4j file [{}]", path.toString()))
                    .findFirst();
        }

        return Optional.empty();
    }
}
