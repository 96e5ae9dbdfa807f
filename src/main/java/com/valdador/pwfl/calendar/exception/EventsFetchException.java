package com.valdador.pwfl.calendar.exception;

/**
 * Thrown when the events of a calendar cannot be read.
 */
public class EventsFetchException extends RuntimeException {
    public EventsFetchException(String message) {
        super(message);
    }
}
