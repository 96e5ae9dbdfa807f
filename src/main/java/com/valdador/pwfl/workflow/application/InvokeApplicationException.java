/*
 * Unchecked wrapper that carries the failure of an application invocation.
 */
package com.valdador.pwfl.workflow.application;

public class InvokeApplicationException extends RuntimeException {

    public InvokeApplicationException(Throwable t) {
        super(t);
    }

}
