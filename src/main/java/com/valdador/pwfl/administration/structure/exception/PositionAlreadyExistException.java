package com.valdador.pwfl.administration.structure.exception;

/**
 * Thrown when a position with this symbol already exists.
 */
public class PositionAlreadyExistException extends Exception {

    public PositionAlreadyExistException(String message) {
        super(message);
    }
}
