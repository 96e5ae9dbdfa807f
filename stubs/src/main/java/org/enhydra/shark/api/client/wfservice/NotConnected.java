package org.enhydra.shark.api.client.wfservice;

/** Stand-in for the workflow engine: NotConnected. */
public class NotConnected extends Exception {

    public NotConnected() {
    }

    public NotConnected(String message) {
        super(message);
    }

    public NotConnected(Throwable cause) {
        super(cause);
    }

    public NotConnected(String message, Throwable cause) {
        super(message, cause);
    }
}
