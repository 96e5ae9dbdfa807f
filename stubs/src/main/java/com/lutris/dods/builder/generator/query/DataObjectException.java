/*
 * Checked exception; each constructor passes its arguments to Exception.
 */
package com.lutris.dods.builder.generator.query;

/** Stand-in for the workflow engine: DataObjectException. */
public class DataObjectException extends Exception {

    public DataObjectException() {
    }

    public DataObjectException(String message) {
        super(message);
    }

    public DataObjectException(Throwable cause) {
        super(cause);
    }

    public DataObjectException(String message, Throwable cause) {
        super(message, cause);
    }
}
