package com.valdador.pwfl.config.home;

import com.valdador.pwfl.config.Environment;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;

import javax.servlet.ServletContext;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.val;

import org.apache.commons.io.IOUtils;
import org.springframework.util.StringUtils;

/**
 * Enumeration of available approaches to detection of Plus Workflow Home Directory location.
 */
@AllArgsConstructor
public enum Strategy {

    /**
     * Location is read from the environment.
     */
    ENVIRONMENT(true, context -> Environment.get(HomeDirectory.HOME_DIRECTORY)),

    /**
     * Location is read from properties file with name "plusworkflow-home.properties".
     */
    PROPERTIES_FILE(true, context -> {
        val classLoader = context.getClassLoader();
        // The stream is null when the resource is missing; load then fails and the strategy yields
        // nothing.
        val stream = classLoader.getResourceAsStream("plusworkflow-home.properties");

        try {
            val properties = new Properties();
            properties.load(stream);
            return properties.getProperty(HomeDirectory.HOME_DIRECTORY);
        } catch (final Exception ex) {
            // Any failure counts as "not configured", so resolution falls through to the next
            // strategy.
            return null;
        } finally {
            // closeQuietly accepts a null stream.
            IOUtils.closeQuietly(stream);
        }
    }),

    /**
     * Location is read from context-param in application web.xml file.
     */
    CONFIG_PARAM(true, context -> context.getInitParameter(HomeDirectory.HOME_DIRECTORY)),

    /**
     * A default directory is created in folder one level above application root.
     */
    DEFAULT(false, context -> StringUtils.cleanPath(context.getRealPath("/") + "../PlusWorkflow Home"));

    /**
     * True for locations taken from configuration, false only for DEFAULT.
     */
    @Getter
    boolean userConfig;

    /**
     * Returns the raw location text, or null when this source has none.
     */
    Function<ServletContext, String> resolve;

    Optional<HomeDirectoryResult> resolve(final Path root, final ServletContext context) {
        // A null result gives an empty Optional. A relative value such as "home" with root
        // "/app/." becomes "/app/home".
        return Optional.ofNullable(this.resolve.apply(context))
            .map(Paths::get)
            .map(path -> path.isAbsolute() ? path : root.resolve(path))
            .map(Path::normalize)
            .map(this::resolved);
    }

    HomeDirectoryResult resolved(final Path path) {
        return new HomeDirectoryResult(this, path);
    }
}
