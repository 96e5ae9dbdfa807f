package com.valdador.pwfl.calendar.exception;

/**
 * Thrown when no recurrence exclusion has the given id.
 */
public class RecurrenceEventExclusionNotFoundException extends RuntimeException {
    public RecurrenceEventExclusionNotFoundException(String message) {
        super(message);
    }
}
