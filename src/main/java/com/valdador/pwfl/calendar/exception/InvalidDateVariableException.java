package com.valdador.pwfl.calendar.exception;

/**
 * Thrown when a calendar's start or end variable is not a date variable.
 */
public class InvalidDateVariableException extends RuntimeException {
    public InvalidDateVariableException(String message) {
        super(message);
    }
}
