package com.valdador.pwfl.administration.user.security.exception;

/**
 * Thrown when a password has already been set through the link.
 */
public class PasswordAlreadyAssignedException extends RuntimeException {

    public PasswordAlreadyAssignedException(String message) {
        super(message);
    }
}
