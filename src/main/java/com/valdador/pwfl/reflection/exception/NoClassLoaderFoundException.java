package com.valdador.pwfl.reflection.exception;

/**
 * No class loader knows the class asked for.
 */
public class NoClassLoaderFoundException extends RuntimeException {

	public NoClassLoaderFoundException(String message) {
		super(message);
	}
}
