package org.enhydra.shark.api.client.wfmodel;

/** Stand-in for the workflow engine: UpdateNotAllowed. */
public class UpdateNotAllowed extends Exception {

    public UpdateNotAllowed() {
    }

    public UpdateNotAllowed(String message) {
        super(message);
    }

    public UpdateNotAllowed(Throwable cause) {
        super(cause);
    }

    public UpdateNotAllowed(String message, Throwable cause) {
        super(message, cause);
    }
}
