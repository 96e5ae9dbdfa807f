/*
 * Captures a DtButtonDefinition's id, name, icon, tooltip and disabled flag once, at construction,
 * into final fields. Later changes to the source button are not reflected, and fromDtButtons
 * converts a whole list through the constructor.
 */
package com.valdador.pwfl.workflow.form.action;

import com.valdador.pwfl.component.DtButtonDefinition;

import java.util.List;
import java.util.stream.Collectors;

public class DtButtonDefinitionDto {

    private final String id;
    private final String name;
    private final String icon;
    private final String tooltip;
    private final boolean disabled;

    /**
     * Returns a new list with one DTO per button in the input order; a null list throws, and a
     * null element fails in the constructor.
     */
    static public List<DtButtonDefinitionDto> fromDtButtons(List<DtButtonDefinition> btns) {
        return btns.stream().map(DtButtonDefinitionDto::new).collect(Collectors.toList());
    }

    public DtButtonDefinitionDto(DtButtonDefinition btn) {
        this.id = btn.getId();
        this.name = btn.getName();
        this.icon = btn.getIcon();
        this.tooltip = btn.getTooltip();
        this.disabled = btn.isDisabled();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getTooltip() {
        return tooltip;
    }

    public boolean isDisabled() {
        return disabled;
    }
}
