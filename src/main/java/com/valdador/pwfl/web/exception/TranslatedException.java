/*
 * Unchecked exception whose subclasses supply a translated message through getMessageTranslated.
 */
package com.valdador.pwfl.web.exception;

public abstract class TranslatedException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	public TranslatedException(String message) {
		super(message);
	}
	
	public abstract String getMessageTranslated();
}
