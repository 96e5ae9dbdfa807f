package org.enhydra.shark.api.internal.toolagent;

/** Stand-in for the workflow engine: ApplicationNotDefined. */
public class ApplicationNotDefined extends Exception {

    public ApplicationNotDefined() {
    }

    public ApplicationNotDefined(String message) {
        super(message);
    }

    public ApplicationNotDefined(Throwable cause) {
        super(cause);
    }

    public ApplicationNotDefined(String message, Throwable cause) {
        super(message, cause);
    }
}
