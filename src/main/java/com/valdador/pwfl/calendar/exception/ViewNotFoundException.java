package com.valdador.pwfl.calendar.exception;

/**
 * Thrown when a view calendar refers to a view that does not exist.
 */
public class ViewNotFoundException extends RuntimeException {
    public ViewNotFoundException(String message) {
        super(message);
    }
}
