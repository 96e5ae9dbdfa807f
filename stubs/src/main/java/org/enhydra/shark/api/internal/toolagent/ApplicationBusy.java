package org.enhydra.shark.api.internal.toolagent;

/** Stand-in for the workflow engine: ApplicationBusy. */
public class ApplicationBusy extends Exception {

    public ApplicationBusy() {
    }

    public ApplicationBusy(String message) {
        super(message);
    }

    public ApplicationBusy(Throwable cause) {
        super(cause);
    }

    public ApplicationBusy(String message, Throwable cause) {
        super(message, cause);
    }
}
