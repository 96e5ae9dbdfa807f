package com.valdador.pwfl.configuration.dto.dashboards.gadgets;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A gadget of a dashboard.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDashboardGadget extends ConfigurationDtoConfigObject {

    private String name;
    private ConfigurationDtoContainer<ConfigurationDtoDashboardGadgetProperty> properties = new ConfigurationDtoContainer<>();
    private ConfigurationDtoGadgetLayout layout;
}
