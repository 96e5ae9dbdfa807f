package com.valdador.pwfl.view.exception;

/**
 * A search asks for processes of a definition that the user may not see.
 */
public class NoPermissionToProcessException extends Exception {

	public NoPermissionToProcessException(String message) {
		super(message);
	}
}
