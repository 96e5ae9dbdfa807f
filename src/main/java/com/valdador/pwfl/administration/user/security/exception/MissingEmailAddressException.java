package com.valdador.pwfl.administration.user.security.exception;

/**
 * Thrown when a user has no e-mail address to send to.
 */
public class MissingEmailAddressException extends RuntimeException {

    public MissingEmailAddressException(String message) {
        super(message);
    }
}
