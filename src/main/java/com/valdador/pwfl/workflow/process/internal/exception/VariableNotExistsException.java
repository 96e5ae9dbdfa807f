/*
 * Unchecked exception that only forwards its message to RuntimeException and adds no state.
 */
package com.valdador.pwfl.workflow.process.internal.exception;

public class VariableNotExistsException extends RuntimeException {

    public VariableNotExistsException(String message) {
        super(message);
    }
}
