package com.valdador.pwfl.calendar.resource.exception;

/**
 * Thrown when no calendar resource has the given id.
 */
public class CalendarResourceNotFoundException extends RuntimeException {
    public CalendarResourceNotFoundException(Long id) {
        super("Calendar resource [%s] not found".formatted(id));
    }
}
