package com.valdador.pwfl.plugin.modules.dataSourceConfigurationTransfer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * The plugins that say how their data sources' parameters travel in the configuration transfer,
 * each registered by its plugin while the plugin is enabled.
 */
@Component
public class DataSourceConfigurationTransferRegistry {

    private final Map<String, DataSourceConfigurationTransferDefinition> definitions = new ConcurrentHashMap<>();

    public void register(DataSourceConfigurationTransferDefinition definition) {
        definitions.put(definition.getPluginId(), definition);
    }

    public void unregister(String pluginId) {
        definitions.remove(pluginId);
    }

    public List<DataSourceConfigurationTransferDefinition> getAll() {
        return new ArrayList<>(definitions.values());
    }
}
