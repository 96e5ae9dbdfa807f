/*
 * Checked exception that holds just its message and must be declared.
 */
package com.valdador.pwfl.archive.exception;

public class RemovingRootDirectoryException extends Exception {

	public RemovingRootDirectoryException(String message) {
		super(message);
	}
}
