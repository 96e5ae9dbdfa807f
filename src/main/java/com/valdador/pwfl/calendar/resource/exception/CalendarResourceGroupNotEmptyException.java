package com.valdador.pwfl.calendar.resource.exception;

/**
 * Thrown when a calendar resource group that still holds resources is deleted.
 */
public class CalendarResourceGroupNotEmptyException extends RuntimeException {
    public CalendarResourceGroupNotEmptyException(String message) {
        super(message);
    }
}
