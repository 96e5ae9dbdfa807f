/*
 * Unchecked exception carrying an optional message for a file that is already decrypted.
 */
package com.valdador.pwfl.archive.exception;

public class FileAlreadyDecryptedException extends RuntimeException {
    public FileAlreadyDecryptedException(String message) {
        super(message);
    }

    public FileAlreadyDecryptedException() {
    }
}
