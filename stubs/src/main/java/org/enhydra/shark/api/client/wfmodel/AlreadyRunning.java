package org.enhydra.shark.api.client.wfmodel;

/** Stand-in for the workflow engine: AlreadyRunning. */
public class AlreadyRunning extends Exception {

    public AlreadyRunning() {
    }

    public AlreadyRunning(String message) {
        super(message);
    }

    public AlreadyRunning(Throwable cause) {
        super(cause);
    }

    public AlreadyRunning(String message, Throwable cause) {
        super(message, cause);
    }
}
