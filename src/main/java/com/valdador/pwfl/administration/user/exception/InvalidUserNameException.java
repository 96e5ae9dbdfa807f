package com.valdador.pwfl.administration.user.exception;

/**
 * Thrown when a user name is not valid.
 */
public class InvalidUserNameException extends RuntimeException {

    public InvalidUserNameException(String message) {
        super(message);
    }
}
