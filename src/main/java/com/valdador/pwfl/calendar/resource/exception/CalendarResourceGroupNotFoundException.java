package com.valdador.pwfl.calendar.resource.exception;

/**
 * Thrown when no calendar resource group has the given id.
 */
public class CalendarResourceGroupNotFoundException extends RuntimeException {
    public CalendarResourceGroupNotFoundException(String message) {
        super(message);
    }
}
