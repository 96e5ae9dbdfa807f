package com.valdador.pwfl.license.exceptions;

/**
 * Thrown when the licence does not grant what is asked, or cannot be read.
 */
public class LicenseInvalidException extends Exception {

    public LicenseInvalidException(String message) {
        super(message);
    }
}
