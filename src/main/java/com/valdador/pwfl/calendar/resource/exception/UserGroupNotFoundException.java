package com.valdador.pwfl.calendar.resource.exception;

/**
 * Thrown when no user group has the given name.
 */
public class UserGroupNotFoundException extends RuntimeException {
    public UserGroupNotFoundException(String message) {
        super(message);
    }
}
