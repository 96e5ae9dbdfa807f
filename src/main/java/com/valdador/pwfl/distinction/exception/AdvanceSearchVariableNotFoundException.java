package com.valdador.pwfl.distinction.exception;

/**
 * Thrown when a distinction names a variable that the view does not show.
 */
public class AdvanceSearchVariableNotFoundException extends RuntimeException {
    public AdvanceSearchVariableNotFoundException(String variableId, String viewId) {
        super("Variable [%s] not found in view [%s]".formatted(variableId, viewId));
    }
}
