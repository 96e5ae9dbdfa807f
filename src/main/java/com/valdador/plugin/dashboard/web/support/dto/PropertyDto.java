/*
 * Flattens any Property into plain strings and a flag for the page.
 */
package com.valdador.plugin.dashboard.web.support.dto;

import com.valdador.plugin.dashboard.gadget.Property;

import lombok.Getter;

/**
 * A property of a gadget, as the page shows it.
 */
@Getter
public class PropertyDto {

    private String name;
    private String type;
    private String value;
    private boolean editable;

    public static PropertyDto create(Property<?> property) {
        PropertyDto dto = new PropertyDto();
        dto.name = property.getName();
        dto.type = property.getType();
        // Uses the raw text rather than getValue, so a property of any value type arrives at the
        // page as a String.
        dto.value = property.getRawValue();
        dto.editable = property.isEditable();
        return dto;
    }
}
