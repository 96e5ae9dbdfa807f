package com.valdador.pwfl.distinction.domain;

/**
 * A colour of a distinction, as the view writes it, e.g. "#ff0000".
 */
public record DistinctionColor(String color) {
}
