/*
 * Signals that a proxied LLM call failed, keeping the original cause attached.
 */
package com.valdador.pwfl.prompting.plusproxy;

import com.valdador.pwfl.prompting.LlmException;

class PlusProxyLlmException extends LlmException {

    PlusProxyLlmException(String message, Exception e) {
        super(message, e);
    }
}
