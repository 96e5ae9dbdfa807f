package com.valdador.pwfl.calendar.resource.exception;

/**
 * Thrown when a resource is put in a group that the user may not use.
 */
public class CalendarResourceGroupNotAllowedException extends RuntimeException {
    public CalendarResourceGroupNotAllowedException(String message) {
        super(message);
    }
}
