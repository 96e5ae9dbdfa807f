/*
 * Checked exception that can wrap its cause or be thrown bare.
 */
package com.valdador.pwfl.indexer.exception;

public class UpdateRequestException extends Exception {

    public UpdateRequestException(Throwable cause) {
        super(cause);
    }

    public UpdateRequestException(){
        super();
    }
}
