package org.enhydra.shark.api.client.wfmodel;

/** Stand-in for the workflow engine: InvalidData. */
public class InvalidData extends Exception {

    public InvalidData() {
    }

    public InvalidData(String message) {
        super(message);
    }

    public InvalidData(Throwable cause) {
        super(cause);
    }

    public InvalidData(String message, Throwable cause) {
        super(message, cause);
    }
}
