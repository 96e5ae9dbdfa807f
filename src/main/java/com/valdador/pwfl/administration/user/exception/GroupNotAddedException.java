package com.valdador.pwfl.administration.user.exception;

/**
 * Thrown when a user could not be added to a group.
 */
public class GroupNotAddedException extends RuntimeException {

    public GroupNotAddedException(String message) {
        super(message);
    }
}
