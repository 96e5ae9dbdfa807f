/*
 * Unchecked exception that carries the id of the process whose lock could not be obtained,
 * together with the underlying cause.
 */
package com.valdador.pwfl.workflow.process.internal.exception;

public class ProcessLockTimeoutException extends RuntimeException {

    private final String processId;
    
    public ProcessLockTimeoutException(String processId, Throwable couse) {
        super(couse);
        this.processId = processId;
    }
    
    public String getProcessId() {
        return processId;
    }
}
