package com.valdador.pwfl.indexer.exception;

/**
 * Unchecked failure while indexing documents.
 */
public class IndexingException extends RuntimeException {

    public IndexingException(String message, Throwable cause) {
        super(message, cause);
    }
}
