package com.valdador.pwfl.calendar.exception;

/**
 * Thrown when no process calendar has the given id.
 */
public class ProcessCalendarNotFoundException extends RuntimeException {
    public ProcessCalendarNotFoundException(String message) {
        super(message);
    }
}
