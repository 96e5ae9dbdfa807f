/*
 * Logs how long a transaction took from the start of its commit until its release, and tags each
 * slow one with a warning grade. On startup, init reads four thresholds in seconds from the system
 * properties. Each call to info splits the duration into minutes and leftover seconds.
 * resolvePerformanceLevel picks the grade by comparing the whole-second duration against those
 * thresholds.
 */
package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;

import java.time.Duration;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SharkPerformanceLoggerImpl implements SharkPerformanceLogger {

    private static final Logger log = LoggerFactory.getLogger("PerformanceLog");

    @Autowired
    private SystemPropertiesBean systemProperties;

    /**
     * The four thresholds are in seconds and are checked from level 4 down, so a duration above
     * several of them gets the highest level it exceeds; grades only rise in step if the values
     * ascend.
     */
    private long sharkPerformanceLoggingLevel_1;

    private long sharkPerformanceLoggingLevel_2;

    private long sharkPerformanceLoggingLevel_3;

    private long sharkPerformanceLoggingLevel_4;

    @PostConstruct
    private void init() {
        sharkPerformanceLoggingLevel_1 = systemProperties.getLong("Logs.SharkPerformance.TxPeriodWarnThreshold.1");
        sharkPerformanceLoggingLevel_2 = systemProperties.getLong("Logs.SharkPerformance.TxPeriodWarnThreshold.2");
        sharkPerformanceLoggingLevel_3 = systemProperties.getLong("Logs.SharkPerformance.TxPeriodWarnThreshold.3");
        sharkPerformanceLoggingLevel_4 = systemProperties.getLong("Logs.SharkPerformance.TxPeriodWarnThreshold.4");
    }

    @Override
    public void info(Duration duration, long sharkTransactionId) {
        long minutes = duration.toMinutes();
        // The seconds left after whole minutes are removed, e.g. 125 s gives 2 minutes 5 seconds.
        long seconds = duration.minusMinutes(minutes).toSeconds();
        log.info("|SharkPerformance| {} Thread: {}, releasing shark transaction: [{}], since committing start: {} minutes {} seconds",
                resolvePerformanceLevel(duration),
                Thread.currentThread().getName(),
                sharkTransactionId,
                minutes,
                seconds);
    }

    private String resolvePerformanceLevel(Duration duration) {
        // Fractional seconds are truncated and each comparison is strict: with thresholds 10, 30,
        // 60 and 120, a duration of 45 s gives warn2 and exactly 30 s gives warn1.
        long seconds = duration.toSeconds();
        if (seconds > sharkPerformanceLoggingLevel_4) {
            return "warn4";
        } else if (seconds > sharkPerformanceLoggingLevel_3) {
            return "warn3";
        } else if (seconds > sharkPerformanceLoggingLevel_2) {
            return "warn2";
        } else if (seconds > sharkPerformanceLoggingLevel_1) {
            return "warn1";
        }
        // Durations at or below level 1 get an empty label, so the log line carries no grade.
        return "";
    }
}
