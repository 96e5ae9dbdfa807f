package com.valdador.pwfl.distinction.domain;

/**
 * The value of the variable that the distinction marks.
 */
public record VariableValue(String value) {
}
