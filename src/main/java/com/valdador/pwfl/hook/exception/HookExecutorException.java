package com.valdador.pwfl.hook.exception;

/**
 * A hook that failed while a processor ran it.
 */
public class HookExecutorException extends RuntimeException {

    public HookExecutorException(String message) {
        super(message);
    }

    public HookExecutorException(String message, Throwable cause) {
        super(message, cause);
    }
}
