package com.valdador.pwfl.administration.user.exception;

/**
 * Thrown when no group has the name asked for.
 */
public class GroupNotFoundException extends Exception {

    public GroupNotFoundException(String message) {
        super(message);
    }
}
