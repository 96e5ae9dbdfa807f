package com.valdador.pwfl.web.security.exception;

/**
 * Thrown where a user without the full administration rights asks for what needs them.
 */
public class NotFullRightsException extends RuntimeException {

    public NotFullRightsException() {
        super("The user does not have the full administration rights");
    }
}
