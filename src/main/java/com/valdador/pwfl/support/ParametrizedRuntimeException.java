package com.valdador.pwfl.support;

import lombok.Getter;

/**
 * A runtime exception with an English message for the log and a message key with its
 * parameters, for the user's language.
 */
@Getter
public class ParametrizedRuntimeException extends RuntimeException {

    private final String messageKey;
    private final Object[] params;

    public ParametrizedRuntimeException(String message, String messageKey, Object... params) {
        super(message);
        this.messageKey = messageKey;
        this.params = params;
    }
}
