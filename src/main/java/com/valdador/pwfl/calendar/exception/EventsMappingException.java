package com.valdador.pwfl.calendar.exception;

/**
 * Thrown when the events read for a calendar cannot be turned into calendar events.
 */
public class EventsMappingException extends RuntimeException {
    public EventsMappingException(String message) {
        super(message);
    }
}
