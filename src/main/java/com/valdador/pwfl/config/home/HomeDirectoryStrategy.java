/*
 * Lists the sources the home directory can come from, in the priority order the resolver tries
 * them: a bundled properties resource, the environment, a servlet init parameter, and a fallback
 * beside the deployed application. Each constant pairs a function that reads a raw location with a
 * flag saying whether the user supplied it. resolve turns that raw text into a normalized path
 * ending in "system", anchoring relative values at the application root.
 */
package com.valdador.pwfl.config.home;

import static com.valdador.pwfl.config.home.HomeDirectory.HOME_DIRECTORY;
import static org.apache.commons.io.IOUtils.closeQuietly;
import static org.springframework.util.StringUtils.cleanPath;

import com.valdador.pwfl.config.Environment;

import jakarta.servlet.ServletContext;

import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum HomeDirectoryStrategy {
    PROPERTIES_FILE(true, context -> {
        ClassLoader classLoader = context.getClassLoader();
        // A missing resource or a failed load ends in the catch, which returns null so the next
        // strategy is tried.
        InputStream stream = classLoader.getResourceAsStream("plusworkflow-home.properties");

        try {
            Properties properties = new Properties();
            properties.load(stream);
            return properties.getProperty(HOME_DIRECTORY);
        } catch (Exception ex) {
            return null;
        } finally {
            closeQuietly(stream);
        }
    }),
    ENVIRONMENT(true, context -> Environment.get(HOME_DIRECTORY)),
    CONFIG_PARAM(true, context -> context.getInitParameter(HOME_DIRECTORY)),
    DEFAULT(false, context -> {
        String realPath = context.getRealPath("/");
        // With a real path of "/srv/app/", cleanPath collapses this to "/srv/PlusWorkflow Home",
        // which resolve later turns into "/srv/PlusWorkflow Home/system".
        return cleanPath(realPath + "../PlusWorkflow Home");
    });

    @Getter
    boolean userConfig;
    Function<ServletContext, String> resolve;

    Optional<HomeDirectoryResult> resolve(Path root, ServletContext context) {
        // An empty value gives an empty Optional; for example "home" with root "/srv/app" becomes
        // "/srv/app/home/system".
        return Optional.ofNullable(resolve.apply(context))
                .map(Paths::get)
                .map(path -> path.isAbsolute() ? path : root.resolve(path))
                .map(path -> path.resolve("system"))
                .map(Path::normalize)
                .map(this::resolved);
    }

    HomeDirectoryResult resolved(Path path) {
        return new HomeDirectoryResult(this, path);
    }
}
