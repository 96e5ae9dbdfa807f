package com.valdador.pwfl.administration.email.oauth.connection;

/**
 * A connection's tokens could not be renewed.
 */
public class ConnectionRefreshException extends RuntimeException {

    public ConnectionRefreshException(Throwable cause) {
        super(cause);
    }
}
