/*
 * Checked exception with a message only, which callers have to handle.
 */
package com.valdador.pwfl.archive.exception;

public class RemovingDirWithDocClassException extends Exception {

	public RemovingDirWithDocClassException(String message) {
		super(message);
	}
}
