package org.enhydra.shark.api.client.wfmodel;

/** Stand-in for the workflow engine: NotEnabled. */
public class NotEnabled extends Exception {

    public NotEnabled() {
    }

    public NotEnabled(String message) {
        super(message);
    }

    public NotEnabled(Throwable cause) {
        super(cause);
    }

    public NotEnabled(String message, Throwable cause) {
        super(message, cause);
    }
}
