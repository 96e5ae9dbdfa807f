package com.valdador.pwfl.configuration.dashboard;

import com.valdador.plugin.dashboard.gadget.Layout;
import com.valdador.pwfl.configuration.dto.dashboards.gadgets.ConfigurationDtoGadgetLayout;

/**
 * The place of a gadget for the export: column and row from its x and y position.
 */
class ConfigurationDtoGadgetLayoutConverter {

    public ConfigurationDtoGadgetLayout convertToDto(Layout layout) {
        ConfigurationDtoGadgetLayout dto = new ConfigurationDtoGadgetLayout();
        dto.setColumn(layout.getPositionX());
        dto.setRow(layout.getPositionY());
        dto.setWidth(layout.getWidth());
        dto.setHeight(layout.getHeight());
        return dto;
    }
}
