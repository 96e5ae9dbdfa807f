package com.valdador.pwfl.administration.user.exception;

/**
 * Thrown when an e-mail address is not valid.
 */
public class InvalidEmailException extends RuntimeException {

    public InvalidEmailException(String message) {
        super(message);
    }
}
