package com.talrarex.enhydra.shark.exception;

/**
 * The lock of a process could not be taken in time.
 */
public class LockTimeoutException extends RuntimeException {

    private final String processId;

    public LockTimeoutException(String processId) {
        super("Timeout while waiting for the lock of process " + processId);
        this.processId = processId;
    }

    public String getProcessId() {
        return processId;
    }
}
