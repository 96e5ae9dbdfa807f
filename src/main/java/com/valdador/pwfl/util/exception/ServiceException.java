package com.valdador.pwfl.util.exception;

/**
 * Unchecked failure of a service call: a refused request, with its message for the user, or a
 * checked error of a lower layer carried as the cause.
 */
public class ServiceException extends RuntimeException {

	public ServiceException() {
	}

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(Throwable cause) {
		super(cause);
	}

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
