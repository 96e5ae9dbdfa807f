package org.enhydra.shark.api.internal.instancepersistence;

import org.enhydra.shark.api.RootException;

/** Stand-in for the workflow engine: PersistenceException. */
public class PersistenceException extends RootException {

    public PersistenceException() {
    }

    public PersistenceException(String message) {
        super(message);
    }

    public PersistenceException(Throwable cause) {
        super(cause);
    }

    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
