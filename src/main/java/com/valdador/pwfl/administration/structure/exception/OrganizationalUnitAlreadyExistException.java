package com.valdador.pwfl.administration.structure.exception;

/**
 * Thrown when an organisational unit with this symbol already exists.
 */
public class OrganizationalUnitAlreadyExistException extends Exception {

    public OrganizationalUnitAlreadyExistException(String message) {
        super(message);
    }
}
