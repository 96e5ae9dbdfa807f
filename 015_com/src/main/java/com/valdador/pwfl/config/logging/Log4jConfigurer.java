package com.valdador.pwfl.config.logging;

import com.valdador.pwfl.config.home.HomeDirectory;

import java.nio.file.Path;
import java.util.Optional;

import javax.servlet.ServletContext;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.util.Log4jWebConfigurer;

/**
 * Class responsible for initializing Log4j logging.
 */
@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class Log4jConfigurer {

    /**
     * Attempts to find log4j configuration file inside home directory and uses it for log4j initialization.
     * If such file is not found, then uses default web app web.xml configuration.
     * @param context Application Servlet Context.
     * @param homeDirectory Plus Workflow Home directory in which log4j configuration file is searched.
     * @return Log4jConfigurationSource indicating which source was used for log4j initialization.
     */
    @SneakyThrows
    public static Log4jConfigurationSource configure(final ServletContext context, final HomeDirectory homeDirectory) {
        // A log4j file in the home directory wins; web.xml is only the fallback.
        final Optional<Path> optionalPath = Log4jPathResolver.resolve(homeDirectory);

        if (optionalPath.isPresent()) {
            final Path log4jPath = optionalPath.get();
            log.debug("Configuring Log4j using file in Home Directory [{}]", log4jPath.toString());
            // Home paths are resolved under an absolute location, so this string is an absolute
            // file path. A missing file is rethrown unchecked.
            org.springframework.util.Log4jConfigurer.initLogging(log4jPath.toAbsolutePath().toString());
            return Log4jConfigurationSource.HOME_DIRECTORY;
        }

        log.debug("Configuring Log4j using web.xml file");
        // Reads the log4jConfigLocation context-param from the servlet context.
        Log4jWebConfigurer.initLogging(context);
        return Log4jConfigurationSource.WEB_XML;
    }
}
