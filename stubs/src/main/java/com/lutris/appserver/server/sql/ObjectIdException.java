/*
 * Checked exception; each constructor passes its arguments to Exception.
 */
package com.lutris.appserver.server.sql;

/** Stand-in for the workflow engine: ObjectIdException. */
public class ObjectIdException extends Exception {

    public ObjectIdException() {
    }

    public ObjectIdException(String message) {
        super(message);
    }

    public ObjectIdException(Throwable cause) {
        super(cause);
    }

    public ObjectIdException(String message, Throwable cause) {
        super(message, cause);
    }
}
