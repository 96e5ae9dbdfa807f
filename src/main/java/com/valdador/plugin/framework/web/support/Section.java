package com.valdador.plugin.framework.web.support;

/**
 * A place in the pages of the host where plugins add menu items; a subclass carries what the
 * conditions of its items are tested on.
 */
public class Section {

    private final String key;

    public Section(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
