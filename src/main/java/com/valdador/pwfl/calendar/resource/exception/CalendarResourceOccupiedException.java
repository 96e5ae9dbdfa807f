package com.valdador.pwfl.calendar.resource.exception;

/**
 * Thrown when a calendar resource that allows no overlapping events is already booked; the message is the resource's name.
 */
public class CalendarResourceOccupiedException extends RuntimeException {
    public CalendarResourceOccupiedException(String message) {
        super(message);
    }
}
