/*
 * Unchecked exception carrying an optional message for a file that is already encrypted.
 */
package com.valdador.pwfl.archive.exception;

public class FileAlreadyEncryptedException extends RuntimeException {
    public FileAlreadyEncryptedException(String message) {
        super(message);
    }

    public FileAlreadyEncryptedException() {
    }
}
