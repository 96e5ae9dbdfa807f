package com.valdador.pwfl.core.function;

/**
 * Functions that cannot be read or registered.
 */
public class FunctionsException extends RuntimeException {

	public FunctionsException(String message, Throwable cause) {
		super(message, cause);
	}
}
