package com.valdador.pwfl.workflow.process.internal.exception;

/**
 * Occurs when someone trying to accept already accepted activity.
 *
 */
public class AlreadyAccepted extends RuntimeException {
	
}
