package com.valdador.pwfl.administration.scheduledtask.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The loggers of scheduled tasks.
 */
public class ScheduledTaskLoggerFactory {

	/** The log of the scheduled tasks' runs, the one the task evaluator writes to. */
	public static Logger getHistoryLogger() {
		return LoggerFactory.getLogger("ScheduledTask");
	}
}
