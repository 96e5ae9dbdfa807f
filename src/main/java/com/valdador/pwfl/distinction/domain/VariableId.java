package com.valdador.pwfl.distinction.domain;

/**
 * The id of the view variable that a distinction marks.
 */
public record VariableId(String id) {
}
