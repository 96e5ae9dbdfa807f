/*
 * Checked exception holding only a message, so callers must catch or declare it.
 */
package com.valdador.pwfl.archive.exception;

public class DeviceNotExistOnDiskException extends Exception {

	public DeviceNotExistOnDiskException(String message) {
		super(message);
	}
}
