package com.valdador.pwfl.distinction.exception;

/**
 * Thrown when no distinction has the given id.
 */
public class DistinctionNotFoundException extends RuntimeException {
    public DistinctionNotFoundException(Long id) {
        super("Distinction [%s] not found".formatted(id));
    }
}
