package org.enhydra.shark.api;

/** Stand-in for the workflow engine: RootException. */
public class RootException extends Exception {

    public RootException() {
    }

    public RootException(String message) {
        super(message);
    }

    public RootException(Throwable cause) {
        super(cause);
    }

    public RootException(String message, Throwable cause) {
        super(message, cause);
    }
}
