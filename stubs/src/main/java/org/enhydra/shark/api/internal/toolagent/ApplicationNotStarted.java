package org.enhydra.shark.api.internal.toolagent;

/** Stand-in for the workflow engine: ApplicationNotStarted. */
public class ApplicationNotStarted extends Exception {

    public ApplicationNotStarted() {
    }

    public ApplicationNotStarted(String message) {
        super(message);
    }

    public ApplicationNotStarted(Throwable cause) {
        super(cause);
    }

    public ApplicationNotStarted(String message, Throwable cause) {
        super(message, cause);
    }
}
