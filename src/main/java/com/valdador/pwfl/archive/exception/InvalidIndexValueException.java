package com.valdador.pwfl.archive.exception;

import com.valdador.pwfl.archive.DocumentClassIndex;

/**
 * Unchecked: an index value that does not fit the index's type; the message names the value and
 * the index.
 */
public class InvalidIndexValueException extends RuntimeException {

    public InvalidIndexValueException(String message, Object value, DocumentClassIndex index) {
        super(message + " " + value + (index != null ? " (" + index.getName() + ")" : ""));
    }
}
