/*
 * Describes a gadget on a dashboard: its name, key, plugin key, layout and properties. The
 * constructor uses the name as the display value.
 */
package com.valdador.pwfl.configuration.dto.dashboards.gadgets;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A gadget of a dashboard: its name, its key and its plugin's key, its place and its properties.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDashboardGadget extends ConfigurationDtoConfigObject {

    private String name;
    private String key;
    private String pluginKey;
    private ConfigurationDtoContainer<ConfigurationDtoDashboardGadgetProperty> properties = new ConfigurationDtoContainer<>();
    private ConfigurationDtoGadgetLayout layout;

    /**
     * The argument order is name, key, pluginKey, layout, properties. key and pluginKey are both
     * strings, so swapping them still compiles.
     */
    public ConfigurationDtoDashboardGadget(String name, String key, String pluginKey, ConfigurationDtoGadgetLayout layout,
            List<ConfigurationDtoDashboardGadgetProperty> properties) {
        super(name);
        this.name = name;
        this.key = key;
        this.pluginKey = pluginKey;
        this.layout = layout;
        // Loads the properties into the container that already exists rather than replacing it.
        this.properties.setList(properties);
    }
}
