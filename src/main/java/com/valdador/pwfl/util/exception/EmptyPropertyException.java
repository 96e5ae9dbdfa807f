package com.valdador.pwfl.util.exception;

/**
 * Thrown when a property that must be filled is empty; the message names the property, or
 * tells the user of it where one is given.
 */
public class EmptyPropertyException extends RuntimeException {

    public EmptyPropertyException(String property) {
        super(property);
    }

    public EmptyPropertyException(String property, String message) {
        super(message);
    }
}
