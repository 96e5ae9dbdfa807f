package com.valdador.pwfl.core.function;

/**
 * No function is registered under the name.
 */
public class FunctionNotFoundException extends RuntimeException {

	public FunctionNotFoundException(String name) {
		super("Function [" + name + "] is not registered");
	}
}
