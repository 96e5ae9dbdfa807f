package org.enhydra.shark.api.client.wfmodel;

/** Stand-in for the workflow engine: TransitionNotAllowed. */
public class TransitionNotAllowed extends Exception {

    public TransitionNotAllowed() {
    }

    public TransitionNotAllowed(String message) {
        super(message);
    }

    public TransitionNotAllowed(Throwable cause) {
        super(cause);
    }

    public TransitionNotAllowed(String message, Throwable cause) {
        super(message, cause);
    }
}
