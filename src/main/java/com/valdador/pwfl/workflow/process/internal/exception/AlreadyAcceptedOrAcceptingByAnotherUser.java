/*
 * Unchecked failure for acceptance conflicts, created bare or wrapping the underlying exception as
 * its cause.
 */
package com.valdador.pwfl.workflow.process.internal.exception;

public class AlreadyAcceptedOrAcceptingByAnotherUser extends RuntimeException {

	public AlreadyAcceptedOrAcceptingByAnotherUser() {
	}
	
	public AlreadyAcceptedOrAcceptingByAnotherUser(Exception e) {
		super(e);
	}
}
