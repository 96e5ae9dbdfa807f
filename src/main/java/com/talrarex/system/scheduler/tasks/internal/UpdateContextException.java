package com.talrarex.system.scheduler.tasks.internal;

/**
 * The variables of a package's process and activity instances could not be brought to the new
 * version of their package.
 */
public class UpdateContextException extends RuntimeException {

	public UpdateContextException(String message, Throwable cause) {
		super(message, cause);
	}
}
