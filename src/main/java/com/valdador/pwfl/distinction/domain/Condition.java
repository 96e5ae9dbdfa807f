package com.valdador.pwfl.distinction.domain;

/**
 * One value that a distinction matches, with the kind of field that the value comes from.
 */
public record Condition(FieldType fieldType, String value) {
}
