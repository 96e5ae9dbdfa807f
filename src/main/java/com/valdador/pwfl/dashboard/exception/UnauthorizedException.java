package com.valdador.pwfl.dashboard.exception;

/**
 * The current user may not do this with the dashboard.
 */
public class UnauthorizedException extends Exception {

    public UnauthorizedException(String message) {
        super(message);
    }
}
