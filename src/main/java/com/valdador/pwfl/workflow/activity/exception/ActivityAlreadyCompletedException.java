package com.valdador.pwfl.workflow.activity.exception;

/**
 * The activity is already completed.
 */
public class ActivityAlreadyCompletedException extends Exception {

	public ActivityAlreadyCompletedException(String message) {
		super(message);
	}
}
