package com.valdador.pwfl.workflow.application.validation;

/**
 * A value longer than its variable's column can hold.
 */
public class VariableMaximumLengthExceededException extends RuntimeException {

	public VariableMaximumLengthExceededException(String message) {
		super(message);
	}
}
