package com.valdador.pwfl.administration.logs.service;

import com.valdador.pwfl.administration.logs.domain.LoggerConfig;
import com.valdador.pwfl.administration.logs.dto.LoggerDto;

import java.util.List;
import java.util.Optional;

/**
 * Changes logger levels at runtime and keeps them as saved configurations. Resets restore the
 * level from the config file, or drop the logger when the file does not define it.
 */
public interface LoggerService {

    /**
     * @return List of configurations from every {@link org.apache.logging.log4j.core.Logger}
     */
    List<LoggerDto> getCurrentLoggersConfigurations();

    /**
     * Changes log level or creates new {@link org.apache.logging.log4j.core.Logger} if does not exists.
     *
     * @param loggerName logger name
     * @param level      log level
     */
    void setLoggerLevel(String loggerName, String level);

    /**
     * Resets the given logger. If there is a configuration for the given logger in config file, then log level is set.
     * Otherwise, logger is removed.
     *
     * @param loggerName logger name
     */
    void resetLoggerLevel(String loggerName);

    /**
     * Resets all modified loggers to default values. If there is a configuration for a logger in config file, then log level is set.
     * Otherwise, logger is removed.
     */
    void resetAllLoggersLevel();

    /**
     * @return All loggers' configuration that has been modified.
     */
    List<LoggerConfig> getSavedLoggersConfigurations();

    /**
     * @param loggerName logger name
     * @return Logger's modified configuration
     */
    Optional<LoggerConfig> getSavedLoggerConfiguration(String loggerName);

}
