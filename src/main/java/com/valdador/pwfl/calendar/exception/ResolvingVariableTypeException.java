package com.valdador.pwfl.calendar.exception;

/**
 * Thrown when the type of a variable that a calendar reads cannot be found.
 */
public class ResolvingVariableTypeException extends RuntimeException {
    public ResolvingVariableTypeException(String message) {
        super(message);
    }
}
