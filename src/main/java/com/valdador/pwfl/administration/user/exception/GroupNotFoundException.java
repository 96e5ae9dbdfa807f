package com.valdador.pwfl.administration.user.exception;

/**
 * Thrown when no group has the name asked for. Unchecked, as UserAlreadyExistException is.
 */
public class GroupNotFoundException extends RuntimeException {

    public GroupNotFoundException(String message) {
        super(message);
    }
}
