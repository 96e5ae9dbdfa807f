package com.valdador.pwfl.calendar.exception;

/**
 * Thrown when a user changes an event that he does not own.
 */
public class UnauthorizedEventOperationException extends RuntimeException {
    public UnauthorizedEventOperationException(String message) {
        super(message);
    }
}
