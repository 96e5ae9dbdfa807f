package com.valdador.pwfl.favourites.support.model;

/**
 * Which name a favourite shows: the name of what it points at, or the name given to the
 * favourite itself.
 */
public enum DisplayNameMode {
    DEFAULT,
    CUSTOM;

    /**
     * The text that configuration exports write; valueOf reads it back.
     */
    public String getValue() {
        return name();
    }
}
