package org.enhydra.shark.api.internal.repositorypersistence;

import org.enhydra.shark.api.RootException;

/** Stand-in for the workflow engine: RepositoryException. */
public class RepositoryException extends RootException {

    public RepositoryException() {
    }

    public RepositoryException(String message) {
        super(message);
    }

    public RepositoryException(Throwable cause) {
        super(cause);
    }

    public RepositoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
