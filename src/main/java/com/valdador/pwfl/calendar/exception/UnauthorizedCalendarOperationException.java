package com.valdador.pwfl.calendar.exception;

/**
 * Thrown when a user changes a calendar that he may not change.
 */
public class UnauthorizedCalendarOperationException extends RuntimeException {
    public UnauthorizedCalendarOperationException(String message) {
        super(message);
    }
}
