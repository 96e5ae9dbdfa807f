package com.valdador.pwfl.web.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The answer of an API call that returns no data: whether it succeeded and, when not, why.
 */
@Getter
@AllArgsConstructor
public class JsonMessage {

    private boolean success;

    private String message;

    public JsonMessage() {
        this(true, null);
    }
}
