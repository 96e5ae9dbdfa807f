package com.valdador.pwfl.component;

import lombok.Getter;

/**
 * A button that a component adds to a data table of a form: its id, name, icon, tooltip and whether
 * it is disabled.
 */
@Getter
public class DtButtonDefinition {

    private final String id;
    private final String name;
    private final String icon;
    private final String tooltip;
    private final boolean disabled;

    public DtButtonDefinition(String id, String name, String icon, String tooltip, boolean disabled) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.tooltip = tooltip;
        this.disabled = disabled;
    }
}
