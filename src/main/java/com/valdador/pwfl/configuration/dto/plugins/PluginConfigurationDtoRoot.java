package com.valdador.pwfl.configuration.dto.plugins;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The configuration of one plugin, under the id of that plugin.
 */
@Getter
@Setter
@NoArgsConstructor
public class PluginConfigurationDtoRoot extends ConfigurationDtoConfigObject {

    private String pluginId;

    public PluginConfigurationDtoRoot(String pluginId) {
        super(pluginId);
        this.pluginId = pluginId;
    }
}
