/*
 * Holds immutable settings for one rolling log file and installs them into the running Log4j
 * configuration. addAppender builds a time-triggered rolling file appender with a pattern layout,
 * a level threshold and optional deletion of old files, and starts it. It then attaches the
 * appender to the named logger, creating that logger if the configuration lacks it. Finally it
 * records the logger in Log4jConfigurer.CONFIG_FILE_LOGGERS and refreshes the live loggers.
 */
package com.valdador.pwfl.config.logging;

import com.valdador.pwfl.administration.logs.dto.LoggerDto;

import java.nio.file.Paths;

import lombok.Value;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.action.Action;
import org.apache.logging.log4j.core.appender.rolling.action.DeleteAction;
import org.apache.logging.log4j.core.appender.rolling.action.Duration;
import org.apache.logging.log4j.core.appender.rolling.action.IfLastModified;
import org.apache.logging.log4j.core.appender.rolling.action.PathCondition;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.ThresholdFilter;
import org.apache.logging.log4j.core.layout.PatternLayout;

@Value
public class RollingFileAppender {
    String appenderName;

    String loggerName;

    Level level;

    String logPattern;

    String logsDirectoryPath;
    String logFileName;
    String logBackupFileNamePattern;

    /**
     * Zero or a negative value turns off deleting old files.
     */
    int deleteAfterDaysCount;

    boolean compressBackupFiles;

    public void addAppender() {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();

        // An interval of 1 rolls the file once per smallest time unit in the date pattern of the
        // backup file name.
        TimeBasedTriggeringPolicy policy = TimeBasedTriggeringPolicy.newBuilder()
                .withInterval(1)
                .build();

        DefaultRolloverStrategy.Builder strategy = DefaultRolloverStrategy.newBuilder();
        if (deleteAfterDaysCount > 0) {
            strategy.withCustomActions(createDeleteAction(logsDirectoryPath, config, deleteAfterDaysCount));
        }

        PatternLayout layout = PatternLayout.newBuilder()
                .withPattern(logPattern)
                .build();

        // For example "/logs", "app-%d{yyyy-MM-dd}.log" and compression give
        // "/logs/app-%d{yyyy-MM-dd}.log.zip"; Log4j zips rolled files when the pattern ends in
        // ".zip".
        String filePattern = Paths.get(logsDirectoryPath, logBackupFileNamePattern) + (compressBackupFiles ? ".zip" : "");

        // Events at this level or more severe pass; less severe events are dropped by this
        // appender even if the logger allows them.
        ThresholdFilter thresholdFilter = ThresholdFilter.createFilter(this.level, Filter.Result.ACCEPT, Filter.Result.DENY);

        Appender appender = org.apache.logging.log4j.core.appender.RollingFileAppender.newBuilder()
                .withAppend(true)
                .withFileName(Paths.get(logsDirectoryPath, logFileName).toString())
                .setName(appenderName)
                .withFilePattern(filePattern)
                .withPolicy(policy)
                .setFilter(thresholdFilter)
                .setLayout(layout)
                .withStrategy(strategy.build())
                .build();
        // Started before registration so it can write as soon as any logger uses it.
        appender.start();
        config.addAppender(appender);

        AppenderRef ref = AppenderRef.createAppenderRef(appenderName, null, null);
        AppenderRef[] refs = new AppenderRef[]{ref};

        // An existing logger keeps its own level; any appender already registered under this name
        // is removed first, so calling again replaces it rather than adding a second copy.
        if (config.getLoggers().containsKey(loggerName)) {
            LoggerConfig loggerConfig = config.getLoggerConfig(loggerName);
            loggerConfig.removeAppender(appenderName);
            loggerConfig.addAppender(appender, null, null);
        } else {

            // The new logger is additive, so its events still reach the parent loggers' appenders
            // as well as this file.
            LoggerConfig loggerConfig = LoggerConfig.createLogger(true, this.level, this.loggerName, "true", refs, null, config, null);
            loggerConfig.addAppender(appender, null, null);
            config.addLogger(this.loggerName, loggerConfig);
        }
        // Appended on every call, including for loggers already in the list.
        Log4jConfigurer.CONFIG_FILE_LOGGERS.add(new LoggerDto(this.loggerName, this.level.toString()));
        // Pushes the changed configuration to loggers that are already in use.
        ctx.updateLoggers();
        ctx.getLogger(this.loggerName);
    }

    private Action[] createDeleteAction(String logsDirectoryPath, Configuration config, int deleteAfterDaysCount) {
        // Depth 1 limits the scan to files directly in the logs folder, and the only condition is
        // age, so any file there older than the given days is deleted, not just this appender's; 7
        // days gives the duration "P7D".
        DeleteAction deleteAction = DeleteAction.createDeleteAction(
                logsDirectoryPath,
                false,
                1,
                false,
                null,
                new PathCondition[]{IfLastModified.createAgeCondition(Duration.parse("P" + deleteAfterDaysCount + "D"))},
                null,
                config
        );
        return new Action[]{deleteAction};
    }
}
