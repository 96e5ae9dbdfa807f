package com.valdador.pwfl.core.function;

/**
 * A function that could not be called: no override matches the arguments, or the call failed.
 */
public class FunctionCallException extends RuntimeException {

	public FunctionCallException(Function function, String message) {
		super(function.getName() + ": " + message);
	}

	public FunctionCallException(FunctionOverride override, String message, Throwable cause) {
		super(override.getName() + ": " + message, cause);
	}
}
