package com.valdador.pwfl.license.exceptions;

/**
 * Thrown when more users would be active than the licence allows.
 */
public class TooManyUsersException extends Exception {

    public TooManyUsersException() {
        super("The licence allows no more active users");
    }
}
