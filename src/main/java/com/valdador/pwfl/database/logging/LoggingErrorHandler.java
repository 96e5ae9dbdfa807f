/*
 * Receives log4j 1 appender failures and writes them through SLF4J as errors about adding an audit
 * to the database. The setter and activation methods do nothing, so the handler keeps no state,
 * and the event overload delegates to the three-argument error.
 */
package com.valdador.pwfl.database.logging;

import org.apache.log4j.Appender;
import org.apache.log4j.spi.ErrorHandler;
import org.apache.log4j.spi.LoggingEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingErrorHandler implements ErrorHandler {

    private static final Logger log = LoggerFactory.getLogger(LoggingErrorHandler.class);

    public void setLogger(org.apache.log4j.Logger logger) {
    }

    public void error(String message, Exception ex, int errorCode) {
        // The exception goes last so SLF4J logs its stack trace.
        log.error("Error while adding audit to database (code: " + errorCode + "): " + message, ex);
    }

    public void error(String message) {
        log.error("Error while adding audit to database: " + message);
    }

    public void error(String message, Exception ex, int errorCode, LoggingEvent event) {
        error(message, ex, errorCode);
    }

    public void setAppender(Appender appender) {
    }

    public void setBackupAppender(Appender appender) {
    }

    public void activateOptions() {
    }
}
