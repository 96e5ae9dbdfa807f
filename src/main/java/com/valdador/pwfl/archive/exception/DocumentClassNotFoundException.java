package com.valdador.pwfl.archive.exception;

/**
 * Unchecked refusal of an archive operation; the message tells the user why.
 */
public class DocumentClassNotFoundException extends RuntimeException {
    public DocumentClassNotFoundException(String message) {
        super(message);
    }
}
