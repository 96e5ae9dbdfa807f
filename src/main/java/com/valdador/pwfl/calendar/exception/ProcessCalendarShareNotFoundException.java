package com.valdador.pwfl.calendar.exception;

/**
 * Thrown when no process calendar share has the given id.
 */
public class ProcessCalendarShareNotFoundException extends RuntimeException {
    public ProcessCalendarShareNotFoundException(String message) {
        super(message);
    }
}
