/*
 * Finds the home directory for a web application by trying each HomeDirectoryStrategy in
 * declaration order and keeping the first one that yields a path. The chosen path and strategy are
 * logged, and if no strategy yields a path an IllegalStateException is thrown.
 */
package com.valdador.pwfl.config.home;

import jakarta.servlet.ServletContext;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

@Slf4j
class HomeDirectoryResolver {

    public static HomeDirectoryResult resolve(ServletContext servletContext) {
        // The real path of the application root anchors any relative location a strategy returns.
        final Path root = Paths.get(servletContext.getRealPath("."));
        return Stream.of(HomeDirectoryStrategy.values())
                .map(s -> s.resolve(root, servletContext))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst()
                .map(result -> {
                    log.info("Resolved home directory to [{}] using {} strategy", result.getPath(),
                            result.getStrategy());
                    return result;
                })
                .orElseThrow(IllegalStateException::new);
    }

    private HomeDirectoryResolver() {
    }

}
