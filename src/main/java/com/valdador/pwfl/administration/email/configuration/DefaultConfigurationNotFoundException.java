package com.valdador.pwfl.administration.email.configuration;

/**
 * No mail configuration is marked as the default.
 */
public class DefaultConfigurationNotFoundException extends Exception {

    public DefaultConfigurationNotFoundException() {
        super("No default email configuration");
    }
}
