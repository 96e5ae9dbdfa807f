package com.valdador.pwfl.administration.configuration.exception;

/**
 * Thrown when no parameter has the key asked for.
 */
public class SystemParameterNotExists extends Exception {

    public SystemParameterNotExists(String message) {
        super(message);
    }
}
