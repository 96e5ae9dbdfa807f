package org.enhydra.shark.api.client.wfmodel;

/** Stand-in for the workflow engine: CannotStart. */
public class CannotStart extends Exception {

    public CannotStart() {
    }

    public CannotStart(String message) {
        super(message);
    }

    public CannotStart(Throwable cause) {
        super(cause);
    }

    public CannotStart(String message, Throwable cause) {
        super(message, cause);
    }
}
