package com.valdador.pwfl.workflow.process.internal.exception;

/**
 * Occurs when someone trying to accept activity that is being accepted by another user.
 *
 */
public class AlreadyAcceptingByAnotherUser extends RuntimeException {
	
}
