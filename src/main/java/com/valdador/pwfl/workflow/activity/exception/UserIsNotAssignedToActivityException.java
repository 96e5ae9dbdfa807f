package com.valdador.pwfl.workflow.activity.exception;

/**
 * The user is not assigned to the activity.
 */
public class UserIsNotAssignedToActivityException extends Exception {

	public UserIsNotAssignedToActivityException(String message) {
		super(message);
	}
}
