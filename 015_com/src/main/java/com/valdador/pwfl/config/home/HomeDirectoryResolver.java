package com.valdador.pwfl.config.home;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.stream.Stream;

import javax.servlet.ServletContext;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

/**
 * Class responsible for detecting Plus Workflow Home Directory.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode
@ToString
@Slf4j
final class HomeDirectoryResolver {

    /**
     * Attempts to find Plus Workflow Home Directory location using different strategies defined in {@link Strategy} enum.
     * Throws IllegalStateException if no location can be found.
     * @param servletContext Application servlet context.
     * @return HomeDirectoryResult instance containing resolved home directory path.
     */
    public static HomeDirectoryResult resolve(final ServletContext servletContext) {
        // Relative locations returned by a strategy are resolved against the web application root.
        final Path root = Paths.get(servletContext.getRealPath("."));
        // Strategies are tried in enum declaration order, and the stream is lazy, so later
        // strategies are not evaluated once one yields a path. Reordering the constants changes
        // priority.
        return Stream.of(Strategy.values())
            .map(strategy -> strategy.resolve(root, servletContext))
            .filter(Optional::isPresent).map(Optional::get)
            .findFirst()
            .map(result -> {
                // DEFAULT never returns null, so in practice the IllegalStateException below is
                // not reached.
                log.info("Resolved home directory to [{}] using {} strategy", result.getPath(), result.getStrategy());
                return result;
            })
            .orElseThrow(IllegalStateException::new);
    }
}
