package com.valdador.pwfl.component.exception;

/**
 * A declared component whose id no registered component has.
 */
public class ComponentNotRegisteredException extends RuntimeException {

    public ComponentNotRegisteredException(String message) {
        super(message);
    }
}
