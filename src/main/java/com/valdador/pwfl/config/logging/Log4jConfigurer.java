/*
 * Points the running Log4j context at a configuration file, using log4j2.xml from the home
 * directory's config folder when one exists and the bundled log4j2-prod.xml otherwise. It then
 * records the name and level of every logger in the loaded configuration in a shared static list
 * and returns which source was used. loadSavedLoggersConfiguration applies persisted logger levels
 * through the LoggerService bean, so it can only run once the Spring context is available.
 */
package com.valdador.pwfl.config.logging;

import com.valdador.pwfl.administration.logs.domain.LoggerConfig;
import com.valdador.pwfl.administration.logs.dto.LoggerDto;
import com.valdador.pwfl.administration.logs.service.LoggerService;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Slf4j
public class Log4jConfigurer {
    /**
     * Shared, mutable list that RollingFileAppender also appends to; entries are only ever added,
     * so each call adds to what earlier calls left.
     */
    public static final List<LoggerDto> CONFIG_FILE_LOGGERS = new ArrayList<>();

    @SneakyThrows
    public static Log4jConfigurationSource configure(HomeDirectory homeDirectory) {
        Optional<Path> optionalPath = Log4jPathResolver.resolve(homeDirectory);
        // The cast assumes the Log4j core implementation is the active logging backend.
        LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);

        Log4jConfigurationSource logSource;
        if (optionalPath.isPresent()) {
            Path log4jPath = optionalPath.get();
            log.info("Configuring Log4j using file in Home Directory [{}]", log4jPath);
            File file = log4jPath.toFile();
            // Setting the config location makes Log4j reload its configuration from this file.
            loggerContext.setConfigLocation(file.toURI());
            logSource = Log4jConfigurationSource.HOME_DIRECTORY;
        } else {
            log.info("Configuring Log4j using default log4j2.xml file");
            URL defaultConfigUrl = Log4jConfigurer.class.getClassLoader().getResource("log4j2-prod.xml");
            loggerContext.setConfigLocation(defaultConfigUrl.toURI());
            logSource = Log4jConfigurationSource.DEFAULT_XML;
        }
        // Reads loggers from the configuration just loaded; getLogger supplies each logger's
        // current level for the recorded entry.
        loggerContext.getConfiguration().getLoggers().keySet().forEach(e-> {
            org.apache.logging.log4j.core.Logger logger = loggerContext.getLogger(e);
            CONFIG_FILE_LOGGERS.add(new LoggerDto(logger.getName(), logger.getLevel().toString()));
        });

        return logSource;
    }

    public static void loadSavedLoggersConfiguration() {
        LoggerService loggerService = SpringContext.getBean(LoggerService.class);
        List<LoggerConfig> loggersConfigs = loggerService.getSavedLoggersConfigurations();
        // Each saved level goes through the service, so levels stored there take effect on top of
        // the file configuration.
        loggersConfigs.forEach(logger -> loggerService.setLoggerLevel(logger.getName(), logger.getLoggerLevel()));
    }
}
