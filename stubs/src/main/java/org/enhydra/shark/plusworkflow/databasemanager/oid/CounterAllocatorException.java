package org.enhydra.shark.plusworkflow.databasemanager.oid;

/** Stand-in for the workflow engine: CounterAllocatorException. */
public class CounterAllocatorException extends Exception {

    public CounterAllocatorException() {
    }

    public CounterAllocatorException(String message) {
        super(message);
    }

    public CounterAllocatorException(Throwable cause) {
        super(cause);
    }

    public CounterAllocatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
