package com.valdador.pwfl.administration.configuration.exception;

/**
 * Thrown when a secret cannot be encrypted for storing.
 */
public class EncryptingException extends RuntimeException {

    public EncryptingException(String message, Throwable cause) {
        super(message, cause);
    }
}
