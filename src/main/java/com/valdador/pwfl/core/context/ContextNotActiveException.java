package com.valdador.pwfl.core.context;

/**
 * Thrown where a thread's context is read while none is active, as by UserContext.current().
 */
public class ContextNotActiveException extends com.valdador.pwfl.util.context.ContextNotActiveException {

    public ContextNotActiveException(String message) {
        super(message);
    }
}
