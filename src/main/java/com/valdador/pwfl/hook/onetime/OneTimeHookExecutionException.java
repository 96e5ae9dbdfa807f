/*
 * Unchecked exception for a failed one-time hook that carries a skipExecution flag alongside its
 * message and cause.
 */
package com.valdador.pwfl.hook.onetime;

import lombok.Getter;

public class OneTimeHookExecutionException extends RuntimeException {

    @Getter
    private boolean skipExecution;

    public OneTimeHookExecutionException(boolean skipExecution, String message, Throwable cause) {
        super(message, cause);
        this.skipExecution = skipExecution;
    }

}
