package org.enhydra.shark.api.client.wfservice;

/** Stand-in for the workflow engine: ConnectFailed. */
public class ConnectFailed extends Exception {

    public ConnectFailed() {
    }

    public ConnectFailed(String message) {
        super(message);
    }

    public ConnectFailed(Throwable cause) {
        super(cause);
    }

    public ConnectFailed(String message, Throwable cause) {
        super(message, cause);
    }
}
