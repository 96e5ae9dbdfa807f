package com.valdador.pwfl.core.function;

/**
 * A function that cannot be registered as it is.
 */
public class InvalidFunctionException extends RuntimeException {

	public InvalidFunctionException(Function function, String reason) {
		super("Invalid function [" + function.getName() + "]: " + reason);
	}
}
