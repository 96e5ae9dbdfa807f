package com.valdador.pwfl.util.exception;

/**
 * Thrown when a property that must be filled is empty; the message names the property.
 */
public class EmptyPropertyException extends RuntimeException {

    public EmptyPropertyException(String property) {
        super(property);
    }
}
