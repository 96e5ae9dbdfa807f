package org.enhydra.shark.api;

/** Stand-in for the workflow engine: TransactionException. */
public class TransactionException extends RootException {

    public TransactionException() {
    }

    public TransactionException(String message) {
        super(message);
    }

    public TransactionException(Throwable cause) {
        super(cause);
    }

    public TransactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
