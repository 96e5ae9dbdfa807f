package com.valdador.pwfl.configuration.dashboard;

import com.valdador.pwfl.configuration.dto.dashboards.ConfigurationDtoDefaultDashboard;
import com.valdador.pwfl.dashboard.internal.DefaultDashboard;

/**
 * Who has a dashboard as the default one, for the export: a user ("USER", by user name) or a group
 * ("GROUP", by group name).
 */
class ConfigurationDtoDefaultDashboardConverter {

    public ConfigurationDtoDefaultDashboard convertToDto(DefaultDashboard defaultDashboard) {
        ConfigurationDtoDefaultDashboard dto = new ConfigurationDtoDefaultDashboard();
        if (defaultDashboard.getUser() != null) {
            dto.setType("USER");
            dto.setName(defaultDashboard.getUser().getUserName());
        } else {
            dto.setType("GROUP");
            dto.setName(defaultDashboard.getGroup().getName());
        }
        dto.getMetadata().setDisplayValue(dto.getName());
        return dto;
    }
}
