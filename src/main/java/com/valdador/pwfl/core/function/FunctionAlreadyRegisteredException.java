package com.valdador.pwfl.core.function;

/**
 * A function whose name and parameter types a registered function already has.
 */
public class FunctionAlreadyRegisteredException extends RuntimeException {

	public FunctionAlreadyRegisteredException(Function function) {
		super("Function [" + function.getName() + "] is already registered with the same parameters");
	}
}
