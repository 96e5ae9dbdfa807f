package com.valdador.pwfl.dashboard.exception;

/**
 * No dashboard has the id.
 */
public class DashboardNotFoundException extends Exception {

    public DashboardNotFoundException(String id) {
        super(id);
    }
}
