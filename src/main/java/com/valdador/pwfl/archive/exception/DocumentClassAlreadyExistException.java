/*
 * Unchecked exception whose whole content is the message passed to it.
 */
package com.valdador.pwfl.archive.exception;

public class DocumentClassAlreadyExistException extends RuntimeException {

	public DocumentClassAlreadyExistException(String message) {
		super(message);
	}
}
