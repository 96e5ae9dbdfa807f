package com.valdador.pwfl.administration.user.security.exception;

/**
 * Thrown when the e-mail settings do not allow sending.
 */
public class EmailConfigurationException extends Exception {

    public EmailConfigurationException(String message) {
        super(message);
    }
}
