package com.valdador.pwfl.administration.configuration.exception;

/**
 * Thrown when a parameter is created under a key that is taken.
 */
public class SystemParameterAlreadyExists extends Exception {

    public SystemParameterAlreadyExists(String message) {
        super(message);
    }
}
