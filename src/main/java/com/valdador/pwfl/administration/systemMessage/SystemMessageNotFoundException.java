package com.valdador.pwfl.administration.systemMessage;

/**
 * Thrown when no system message has the id asked for.
 */
public class SystemMessageNotFoundException extends RuntimeException {

    public SystemMessageNotFoundException(String message) {
        super(message);
    }
}
