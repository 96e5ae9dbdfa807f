package com.valdador.pwfl.hook.exception;

/**
 * Thrown by a hook that refuses to go on.
 */
public class HookException extends RuntimeException {

    public HookException(String message) {
        super(message);
    }

    public HookException(String message, Throwable cause) {
        super(message, cause);
    }
}
