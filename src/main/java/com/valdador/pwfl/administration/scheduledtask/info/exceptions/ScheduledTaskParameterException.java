package com.valdador.pwfl.administration.scheduledtask.info.exceptions;

/**
 * A stored parameter of a scheduled task cannot be read or set.
 */
public class ScheduledTaskParameterException extends RuntimeException {

	public ScheduledTaskParameterException(String message) {
		super(message);
	}

	public ScheduledTaskParameterException(Throwable cause) {
		super(cause);
	}
}
