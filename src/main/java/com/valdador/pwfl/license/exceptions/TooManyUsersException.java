package com.valdador.pwfl.license.exceptions;

/**
 * The licence allows no more users.
 */
public class TooManyUsersException extends Exception {

	public TooManyUsersException() {
		super("The licence allows no more users");
	}
}
