package com.valdador.pwfl.prompting;

/**
 * A failure of a call to a language model.
 */
public class LlmException extends RuntimeException {

    public LlmException(String message, Exception cause) {
        super(message, cause);
    }
}
