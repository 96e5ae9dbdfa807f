package com.valdador.pwfl.calendar.resource.exception;

/**
 * Thrown when an inactive calendar resource is booked; the message is the resource's name.
 */
public class CalendarResourceInactiveException extends RuntimeException {
    public CalendarResourceInactiveException(String message) {
        super(message);
    }
}
