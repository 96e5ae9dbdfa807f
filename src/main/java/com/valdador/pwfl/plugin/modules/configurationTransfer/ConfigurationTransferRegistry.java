package com.valdador.pwfl.plugin.modules.configurationTransfer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * The plugins whose configuration takes part in the configuration transfer, each registered by
 * its plugin while the plugin is enabled.
 */
@Component
public class ConfigurationTransferRegistry {

    private final Map<String, PluginConfigurationTransferDefinition> definitions = new ConcurrentHashMap<>();

    public void register(PluginConfigurationTransferDefinition definition) {
        definitions.put(definition.getPluginId(), definition);
    }

    public void unregister(String pluginId) {
        definitions.remove(pluginId);
    }

    public Optional<PluginConfigurationTransferDefinition> getByPluginId(String pluginId) {
        return Optional.ofNullable(definitions.get(pluginId));
    }

    public List<PluginConfigurationTransferDefinition> getAll() {
        return new ArrayList<>(definitions.values());
    }
}
