package com.valdador.pwfl.indexer.exception;

/**
 * Checked: the indexing request was refused as too large even for one batch.
 */
public class IndexingBatchSizeTooLargeException extends Exception {

    public IndexingBatchSizeTooLargeException(Throwable cause) {
        super(cause);
    }
}
