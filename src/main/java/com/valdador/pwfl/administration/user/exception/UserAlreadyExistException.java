package com.valdador.pwfl.administration.user.exception;

/**
 * Thrown when a user with this name already exists.
 */
public class UserAlreadyExistException extends Exception {

    public UserAlreadyExistException(String message) {
        super(message);
    }
}
