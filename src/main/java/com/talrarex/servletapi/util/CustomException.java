package com.talrarex.servletapi.util;

/**
 * An error that the project's own code raises for the caller of the servlet API; process
 * creation passes it on as it is, whatever wraps it.
 */
public class CustomException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CustomException(String message) {
		super(message);
	}
}
