package com.valdador.pwfl.workflow.variable;

/**
 * The variables of a process or activity could not be built from its definition and values.
 */
public class VariableCreationException extends RuntimeException {

	public VariableCreationException(String message, Throwable cause) {
		super(message, cause);
	}
}
