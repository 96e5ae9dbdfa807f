/*
 * Checked exception, thrown bare or wrapping the underlying cause.
 */
package com.valdador.pwfl.indexer.exception;

public class ElasticConnectionException extends Exception {

    public ElasticConnectionException(Throwable e) {
        super(e);
    }

    public ElasticConnectionException() {
        super();
    }

}
