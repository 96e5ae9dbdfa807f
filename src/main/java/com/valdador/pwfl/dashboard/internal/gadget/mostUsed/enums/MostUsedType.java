package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.enums;

/**
 * The kinds of places that the most used gadget counts: search views and document sets, each
 * shown by its tile converter.
 */
public enum MostUsedType {
    VIEW,
    LINKS
}
