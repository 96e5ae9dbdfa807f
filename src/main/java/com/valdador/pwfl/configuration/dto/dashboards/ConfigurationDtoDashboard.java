package com.valdador.pwfl.configuration.dto.dashboards;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;
import com.valdador.pwfl.configuration.dto.dashboards.gadgets.ConfigurationDtoDashboardGadget;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A dashboard with its gadgets.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDashboard extends ConfigurationDtoConfigObject {

    private String name;
    private ConfigurationDtoContainer<ConfigurationDtoDashboardGadget> gadgets = new ConfigurationDtoContainer<>();
    private ConfigurationDtoContainer<ConfigurationDtoDashboardShare> shares = new ConfigurationDtoContainer<>();
}
