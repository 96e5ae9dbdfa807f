package com.valdador.pwfl.configuration.plugins;

import com.valdador.pwfl.configuration.plugins.mapper.PluginConfigurationPropertiesMapping;
import com.valdador.pwfl.plugin.modules.configurationTransfer.PluginConfigurationTransferDefinition;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The property mappings that a plugin registered for the configuration transfer hands in.
 */
@Service
public class PluginConfigurationTransferSupportService {

    @Autowired
    private PluginConfigurationService pluginConfigurationService;

    /**
     * The plugin's mappings; none when the plugin takes no part in the transfer.
     */
    public List<PluginConfigurationPropertiesMapping> getMapping(String pluginId) {
        return pluginConfigurationService.getPluginTransferDefinitionByPluginId(pluginId)
                .map(PluginConfigurationTransferDefinition::getProvider)
                .map(PluginConfigurationProvider::getPropertiesMappings)
                .orElse(List.of());
    }
}
