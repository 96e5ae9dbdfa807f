/*
 * Checked exception; each constructor passes its arguments to Exception.
 */
package com.lutris.appserver.server.sql;

/** Stand-in for the workflow engine: DatabaseManagerException. */
public class DatabaseManagerException extends Exception {

    public DatabaseManagerException() {
    }

    public DatabaseManagerException(String message) {
        super(message);
    }

    public DatabaseManagerException(Throwable cause) {
        super(cause);
    }

    public DatabaseManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
