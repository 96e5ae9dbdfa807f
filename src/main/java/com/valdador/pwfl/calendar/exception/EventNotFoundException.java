package com.valdador.pwfl.calendar.exception;

/**
 * Thrown when no event has the given id.
 */
public class EventNotFoundException extends RuntimeException {
    public EventNotFoundException(String message) {
        super(message);
    }
}
