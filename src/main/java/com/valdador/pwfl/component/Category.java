package com.valdador.pwfl.component;

/**
 * A category that components are grouped under, with its name in the user's language.
 */
public interface Category {

    String getName();
}
