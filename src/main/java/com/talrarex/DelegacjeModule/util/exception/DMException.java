package com.talrarex.DelegacjeModule.util.exception;

/**
 * An error of the delegations module (its configuration, its data), with the text shown to the user.
 */
public class DMException extends Exception {

	private static final long serialVersionUID = 1L;

	public DMException(String message) {
		super(message);
	}
}
