package com.valdador.pwfl.plugin.modules.configurationTransfer;

import com.valdador.pwfl.configuration.plugins.mapper.PluginConfigurationPropertiesMapping;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * The property mappings of the system's own gadgets, by mapping key, each registered by the plugin
 * that provides it while the plugin is enabled.
 */
@Component
public class SystemConfigurationPropertiesMapperSupport {

    private final Map<String, ConfigurationTransferMappingsDefinition> definitions = new ConcurrentHashMap<>();

    public void register(ConfigurationTransferMappingsDefinition definition) {
        definitions.put(definition.getMappingKey(), definition);
    }

    public void unregister(String mappingKey) {
        definitions.remove(mappingKey);
    }

    /**
     * The mappings registered under the key; none when no plugin registered it.
     */
    public List<PluginConfigurationPropertiesMapping> getMapping(String mappingKey) {
        ConfigurationTransferMappingsDefinition definition = definitions.get(mappingKey);
        return definition == null ? List.of() : definition.getProvider().getMappings();
    }
}
