/*
 * Lists the database configuration sources, and the constant order sets the order the resolver
 * tries them: ENVIRONMENT first, then PROPERTIES_FILE. Each constant wraps a function from the
 * home directory to an optional result, and ENVIRONMENT ignores the home directory. An empty
 * Optional passes control to the next constant.
 */
package com.valdador.pwfl.config.database.strategy;

import com.valdador.pwfl.config.database.DatabasePropertiesResolveResult;
import com.valdador.pwfl.config.database.strategy.environment.EnvironmentDatabaseProperties;
import com.valdador.pwfl.config.database.strategy.file.FileBasedDatabaseProperties;
import com.valdador.pwfl.config.home.HomeDirectory;

import java.util.Optional;
import java.util.function.Function;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AllArgsConstructor
public enum DatabaseConfigStrategy {

    ENVIRONMENT(homeDirectory -> EnvironmentDatabaseProperties.read()),
    PROPERTIES_FILE(FileBasedDatabaseProperties::read);

    private static final Logger log = LoggerFactory.getLogger(DatabaseConfigStrategy.class);

    Function<HomeDirectory, Optional<DatabasePropertiesResolveResult>> resolveDatabaseProperties;

    public Optional<DatabasePropertiesResolveResult> resolve(HomeDirectory homeDirectory) {
        return resolveDatabaseProperties.apply(homeDirectory);
    }
}
