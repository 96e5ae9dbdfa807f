package com.valdador.pwfl.administration.substitution.exception;

/**
 * Thrown when a substitution cannot be created, changed or removed.
 */
public class SubstitutionException extends RuntimeException {

    public SubstitutionException(String message) {
        super(message);
    }

    public SubstitutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
