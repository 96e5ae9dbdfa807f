package com.valdador.pwfl.administration.authentication.basic;

/**
 * A configuration of basic authentication that cannot be saved, with the message to show.
 */
public class BasicAuthenticationConfigurationException extends RuntimeException {

    public BasicAuthenticationConfigurationException(String message) {
        super(message);
    }
}
