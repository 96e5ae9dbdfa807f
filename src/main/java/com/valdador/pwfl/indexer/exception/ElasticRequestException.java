/*
 * Checked exception, created either with a wrapped cause or without one.
 */
package com.valdador.pwfl.indexer.exception;

public class ElasticRequestException extends Exception {

    public ElasticRequestException(Throwable cause) {
        super(cause);
    }

    public ElasticRequestException(){
        super();
    }

}
