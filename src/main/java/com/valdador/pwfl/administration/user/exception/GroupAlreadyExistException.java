package com.valdador.pwfl.administration.user.exception;

/**
 * Thrown when a group with this name already exists.
 */
public class GroupAlreadyExistException extends Exception {

    public GroupAlreadyExistException(String message) {
        super(message);
    }
}
