package com.valdador.pwfl.administration.scheduledtask.info.exceptions;

/**
 * No scheduled task has the id asked for.
 */
public class ScheduledTaskNotFoundException extends RuntimeException {

	public ScheduledTaskNotFoundException(String message) {
		super(message);
	}
}
