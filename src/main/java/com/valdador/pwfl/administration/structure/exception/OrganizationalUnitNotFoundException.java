package com.valdador.pwfl.administration.structure.exception;

/**
 * Thrown when no organisational unit matches.
 */
public class OrganizationalUnitNotFoundException extends Exception {

    public OrganizationalUnitNotFoundException(String message) {
        super(message);
    }
}
