package com.valdador.pwfl.component.exception;

/**
 * A class whose components cannot be made.
 */
public class ComponentCreationException extends RuntimeException {

    public ComponentCreationException(String message) {
        super(message);
    }

    public ComponentCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
