package com.valdador.pwfl.administration.user.exception;

/**
 * Thrown when no user has the name asked for.
 */
public class UserNotFoundException extends RuntimeException {

    public UserNotFoundException(String message) {
        super(message);
    }
}
