package com.valdador.pwfl.administration.logs.service;

import com.valdador.pwfl.administration.logs.dao.LoggerConfigDao;
import com.valdador.pwfl.administration.logs.dto.LoggerDto;
import com.valdador.pwfl.config.logging.Log4jConfigurer;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * A default {@link org.apache.logging.log4j.core.Logger} (with name "" or "ROOT") is a parent of all another {@link org.apache.logging.log4j.core.Logger}.
 * A {@link org.apache.logging.log4j.core.config.LoggerConfig} with name "" can be obtained from configuration object.
 * Logger's name allows to specify hierarchy of {@link org.apache.logging.log4j.core.Logger} using the dot notation. Example: "com.example.SomeService".
 * {@link org.apache.logging.log4j.core.config.LoggerConfig} for this logger is obtained by progressive move up in the tree by removing part of the name
 * delimited by dot '.'
 */
@Service
@Transactional
public class LoggerServiceImpl implements LoggerService {

    @Autowired
    private LoggerConfigDao loggerConfigDao;

    @Override
    public List<LoggerDto> getCurrentLoggersConfigurations() {
        // Casts to the log4j-core context. This only works when log4j-core is the active Log4j
        // implementation.
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration config = context.getConfiguration();
        Collection<Logger> systemLoggers = context.getLoggers();
        return systemLoggers.stream()
                .map(logger -> {
                    // Exact, case-sensitive name match against the loggers read from the config
                    // file.
                    Optional<LoggerDto> fileLogger = findLoggerInConfigFileLoggers(logger.getName().isEmpty() ? "ROOT" : logger.getName());
                    boolean configuredFromFile = fileLogger.isPresent();
                    // A logger from the config file counts as modified only while its level differs from the file's.
                    boolean modified = isModified(config, logger.getName()) && fileLogger.filter(file -> file.getLevel().equals(logger.getLevel().toString())).isEmpty();
                    return new LoggerDto(logger.getName(), logger.getLevel().toString(), modified, configuredFromFile);
                })
                .collect(Collectors.toList());
    }

    @Override
    public void setLoggerLevel(String loggerName, String level) {
        // Level.toLevel falls back to DEBUG for a null or unknown name. That fallback level is
        // then applied and saved.
        Level newLevel = Level.toLevel(level);
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration config = context.getConfiguration();
        // Either the exact config for this name or its nearest ancestor. In the second case it
        // becomes the parent of the new config.
        LoggerConfig loggerConfig = getLoggerConfig(loggerName, config);
        String preparedLoggerName = prepareLoggerName(loggerName);

        // if an exact config exists then change its level, otherwise add a new child config
        if (isModified(config, loggerName)) {
            loggerConfig.setLevel(newLevel);
        } else {
            // Additive is true, so events still reach the parent's appenders.
            config.addLogger(preparedLoggerName, createNewLoggerConfig(preparedLoggerName, newLevel, loggerConfig));
        }
        // Without this, existing Logger instances keep the old effective level.
        context.updateLoggers();

        // Creates the Logger if nothing has used this name yet, so it appears in
        // getCurrentLoggersConfigurations.
        context.getLogger(preparedLoggerName);
        // Saved under the name as passed, for example "ROOT", not the prepared "".
        updateSavedLoggerConfiguration(loggerName, newLevel.toString());
    }

    @Override
    public void resetLoggerLevel(String loggerName) {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration config = context.getConfiguration();
        // if configuration exists then reset, otherwise delete logger
        Optional<LoggerDto> configFileLogger = findLoggerInConfigFileLoggers(loggerName);
        if (configFileLogger.isPresent()) {
            LoggerConfig configuration = getLoggerConfig(loggerName, config);
            configuration.setLevel(Level.toLevel(configFileLogger.get().getLevel()));
        } else {
            // Once the config is removed, the logger inherits its level from its nearest ancestor.
            config.removeLogger(loggerName);
        }
        context.updateLoggers();

        // The saved row is deleted in both branches.
        deleteSavedLoggerConfiguration(loggerName);
    }

    @Override
    public void resetAllLoggersLevel() {
        // get only loggers that has been changed
        List<com.valdador.pwfl.administration.logs.domain.LoggerConfig> savedLoggersConfigs = getSavedLoggersConfigurations();

        // The list is fetched before the loop, so each reset deleting its own row does not disturb
        // the iteration.
        for (com.valdador.pwfl.administration.logs.domain.LoggerConfig loggerConfig : savedLoggersConfigs) {
            resetLoggerLevel(loggerConfig.getName());
        }
    }

    @Override
    public List<com.valdador.pwfl.administration.logs.domain.LoggerConfig> getSavedLoggersConfigurations() {
        return loggerConfigDao.getAll();
    }

    @Override
    public Optional<com.valdador.pwfl.administration.logs.domain.LoggerConfig> getSavedLoggerConfiguration(String path) {
        return loggerConfigDao.findByName(path);
    }

    private LoggerConfig createNewLoggerConfig(String loggerName, Level newLevel, LoggerConfig parentLoggerConfig) {
        // Additive true: this config adds its level without cutting the logger off from the
        // parent's appenders.
        LoggerConfig newConfig = new LoggerConfig(loggerName, newLevel, true);
        newConfig.setParent(parentLoggerConfig);
        return newConfig;
    }

    /**
     * A {@link org.apache.logging.log4j.core.config.LoggerConfig} is a leaf in hierarchical tree specified by dots in a {@link org.apache.logging.log4j.core.Logger}'s name.
     * A logger is modified if it has specified exact {@link org.apache.logging.log4j.core.config.LoggerConfig} for a specific name.
     * If it has not, then parent {@link org.apache.logging.log4j.core.config.LoggerConfig} is obtained (this is the one that has been returned from passed configuration).
     */
    private boolean isModified(Configuration configuration, String loggerName) {
        // Example: for "com.example.Svc" with only "com" configured, the lookup returns "com", so
        // the logger is not modified.
        LoggerConfig loggerConfig = getLoggerConfig(loggerName, configuration);
        return loggerConfig.getName().equals(prepareLoggerName(loggerName));
    }

    private Optional<LoggerDto> findLoggerInConfigFileLoggers(String loggerName) {
        return Log4jConfigurer.CONFIG_FILE_LOGGERS.stream()
                .filter(cfLogger -> cfLogger.getName().equals(loggerName))
                .findFirst();
    }

    private void updateSavedLoggerConfiguration(String loggerName, String level) {
        // Update or insert, keeping at most one saved row per name.
        Optional<com.valdador.pwfl.administration.logs.domain.LoggerConfig> loggerConfig = loggerConfigDao.findByName(loggerName);
        if (loggerConfig.isPresent()) {
            loggerConfig.get().setLoggerLevel(level);
            loggerConfigDao.update(loggerConfig.get());
        } else {
            loggerConfigDao.save(new com.valdador.pwfl.administration.logs.domain.LoggerConfig(loggerName, level));
        }
    }

    private void deleteSavedLoggerConfiguration(String loggerName) {
        Optional<com.valdador.pwfl.administration.logs.domain.LoggerConfig> loggerConfig = loggerConfigDao.findByName(loggerName);
        loggerConfig.ifPresent(value -> loggerConfigDao.delete(value));
    }

    private LoggerConfig getLoggerConfig(String loggerName, Configuration config) {
        return config.getLoggerConfig(prepareLoggerName(loggerName));
    }

    private String prepareLoggerName(String loggerName) {
        // "ROOT" in any letter case selects the root config, whose Log4j name is "".
        return loggerName.equalsIgnoreCase("ROOT") ? "" : loggerName;
    }

}
