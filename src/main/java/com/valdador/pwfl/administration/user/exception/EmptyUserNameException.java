package com.valdador.pwfl.administration.user.exception;

/**
 * Thrown when a user name is empty.
 */
public class EmptyUserNameException extends RuntimeException {

    public EmptyUserNameException(String message) {
        super(message);
    }
}
