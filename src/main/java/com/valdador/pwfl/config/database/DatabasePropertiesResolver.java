/*
 * Tries each DatabaseConfigStrategy in declaration order and returns the properties of the first
 * one that yields a result. Because the stream is lazy, strategies after that first hit are never
 * run.
 */
package com.valdador.pwfl.config.database;

import com.valdador.pwfl.config.database.strategy.DatabaseConfigStrategy;
import com.valdador.pwfl.config.home.HomeDirectory;

import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabasePropertiesResolver {

    private static final Logger log = LoggerFactory.getLogger(DatabasePropertiesResolver.class);

    public static DatabaseProperties resolve(HomeDirectory homeDirectory) {
        return Stream.of(DatabaseConfigStrategy.values())
                .map(strategy -> {
                    try {
                        return strategy.resolve(homeDirectory);
                    } catch (Exception ex) {
                        log.error("Error while resolving database connection properties using {} strategy", strategy, ex);
                        // A failing strategy is logged and its exception rethrown, which aborts
                        // resolution instead of moving on to the next strategy.
                        throw ex;
                    }
                })
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst()
                .map(result -> {
                    log.info("Resolved database connection properties using {} strategy", result.getStrategy());
                    return result.getDatabaseProperties();
                })
                .orElseThrow(IllegalStateException::new);
    }

    private DatabasePropertiesResolver() {
        /* private constructor */
    }
}
