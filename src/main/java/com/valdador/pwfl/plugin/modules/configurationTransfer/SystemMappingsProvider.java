package com.valdador.pwfl.plugin.modules.configurationTransfer;

import com.valdador.pwfl.configuration.plugins.mapper.PluginConfigurationPropertiesMapping;

import java.util.List;

/**
 * What a plugin hands in to map the properties of the system's own gadgets in the configuration
 * transfer, under a mapping key (the gadget's key).
 */
public interface SystemMappingsProvider {

    List<PluginConfigurationPropertiesMapping> getMappings();
}
