/*
 * Checked exception signalling a suspended activity, carrying only a message.
 */
package com.valdador.pwfl.workflow.activity.exception;

/**
 * The activity is suspended.
 */
public class ActivityIsSuspendedException extends Exception {

	public ActivityIsSuspendedException(String message) {
		super(message);
	}
}
