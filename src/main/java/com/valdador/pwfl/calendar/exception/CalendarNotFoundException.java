package com.valdador.pwfl.calendar.exception;

/**
 * Thrown when no calendar has the given id.
 */
public class CalendarNotFoundException extends RuntimeException {
    public CalendarNotFoundException(String message) {
        super(message);
    }
}
