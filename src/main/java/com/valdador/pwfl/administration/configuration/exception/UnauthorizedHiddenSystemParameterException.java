package com.valdador.pwfl.administration.configuration.exception;

/**
 * Thrown when a user other than the administrator changes a hidden parameter.
 */
public class UnauthorizedHiddenSystemParameterException extends RuntimeException {

    public UnauthorizedHiddenSystemParameterException(String message) {
        super(message);
    }
}
