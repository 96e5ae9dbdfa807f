package com.valdador.pwfl.administration.scheduledtask.info.exceptions;

/**
 * The class of a scheduled task's parameter type cannot be found.
 */
public class ScheduledTaskParameterNotFoundException extends RuntimeException {

	public ScheduledTaskParameterNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
