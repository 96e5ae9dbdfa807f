package com.valdador.pwfl.hook.onetime;

/**
 * The recorded outcome of a one-time hook.
 */
public enum ExecutionResult {
    EXECUTED, NOT_EXECUTED, SKIPPED
}
