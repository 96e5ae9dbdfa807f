package com.valdador.pwfl.archive.exception;

/**
 * Unchecked refusal of an archive operation; the message tells the user why.
 */
public class DocumentNotFoundException extends RuntimeException {
    public DocumentNotFoundException(String message) {
        super(message);
    }
}
