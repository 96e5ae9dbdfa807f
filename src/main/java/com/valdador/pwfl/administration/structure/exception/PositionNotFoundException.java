package com.valdador.pwfl.administration.structure.exception;

/**
 * Thrown when no position matches.
 */
public class PositionNotFoundException extends Exception {

    public PositionNotFoundException(String message) {
        super(message);
    }
}
