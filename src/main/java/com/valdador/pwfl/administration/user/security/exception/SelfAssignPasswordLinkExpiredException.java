package com.valdador.pwfl.administration.user.security.exception;

/**
 * Thrown when the link to set a password has expired.
 */
public class SelfAssignPasswordLinkExpiredException extends RuntimeException {

    public SelfAssignPasswordLinkExpiredException(String message) {
        super(message);
    }
}
