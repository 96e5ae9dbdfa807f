package com.valdador.pwfl.dashboard.exception;

/**
 * The user already has a dashboard of this name.
 */
public class DashboardAlreadyExistsException extends Exception {

    public DashboardAlreadyExistsException(String name) {
        super(name);
    }
}
