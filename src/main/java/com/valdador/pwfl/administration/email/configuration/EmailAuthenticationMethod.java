package com.valdador.pwfl.administration.email.configuration;

/**
 * How the system signs in to the mail server: with the user's password, or with an OAuth 2
 * connection.
 */
public enum EmailAuthenticationMethod {
    PASSWORD, OAUTH
}
