package com.valdador.plugin.framework.defaultView;

/**
 * A view that a user can choose to open first: its id, label, address, place in the list and
 * depth below the entry it belongs to.
 */
public record DefaultView(String id, String name, String url, int order, int level) {

    public DefaultView(String id, String name, String url, int order) {
        this(id, name, url, order, 0);
    }
}
