package com.valdador.pwfl.xpdl.exception;

/**
 * A process package that the program refuses to load because it does not pass its validation.
 */
public class XpdlPackageValidationException extends Exception {

	public XpdlPackageValidationException(String message) {
		super(message);
	}
}
