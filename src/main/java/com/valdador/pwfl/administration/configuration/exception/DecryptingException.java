package com.valdador.pwfl.administration.configuration.exception;

/**
 * Thrown when a stored secret cannot be decrypted.
 */
public class DecryptingException extends RuntimeException {

    public DecryptingException(String message, Throwable cause) {
        super(message, cause);
    }
}
