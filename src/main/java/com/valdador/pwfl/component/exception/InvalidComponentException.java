package com.valdador.pwfl.component.exception;

import lombok.Getter;

/**
 * A component or its declaration that cannot be read or registered; it may carry a message key
 * and arguments for the user.
 */
@Getter
public class InvalidComponentException extends RuntimeException {

	private String messageKey;
	private Object[] messageArgs;

	public InvalidComponentException(String message) {
		super(message);
	}

	public InvalidComponentException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidComponentException localizedMessage(String messageKey, Object... messageArgs) {
		this.messageKey = messageKey;
		this.messageArgs = messageArgs;
		return this;
	}
}
