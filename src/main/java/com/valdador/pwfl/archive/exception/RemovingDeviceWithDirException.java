/*
 * Checked exception carrying only a message; throwing methods must declare it.
 */
package com.valdador.pwfl.archive.exception;

public class RemovingDeviceWithDirException extends Exception {

	public RemovingDeviceWithDirException(String message) {
		super(message);
	}
}
