package com.valdador.pwfl.calendar.resource.exception;

/**
 * Thrown when a user books a calendar resource that is not shared with him.
 */
public class CalendarResourcePermissionException extends RuntimeException {
    public CalendarResourcePermissionException() {
        super("No access to the calendar resource");
    }
}
