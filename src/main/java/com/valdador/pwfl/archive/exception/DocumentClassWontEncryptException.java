/*
 * Unchecked exception carrying an optional message, raised when a document class will not encrypt.
 */
package com.valdador.pwfl.archive.exception;

public class DocumentClassWontEncryptException extends RuntimeException {
    public DocumentClassWontEncryptException(String message) {
        super(message);
    }

    public DocumentClassWontEncryptException() {
    }
}
