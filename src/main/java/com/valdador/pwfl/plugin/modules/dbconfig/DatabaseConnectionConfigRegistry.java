/*
 * Keeps database connection config definitions registered by plugins, in insertion order, and
 * answers queries over them. Registering and unregistering are package-private, so only code in
 * this package changes the list. Configs are fetched from each provider at query time rather than
 * stored, so results reflect what the providers return when asked. Results come either flattened
 * into one list of configs or as one entry per definition.
 */
package com.valdador.pwfl.plugin.modules.dbconfig;

import com.valdador.pwfl.dbconfig.DatabaseConnectionConfigEntry;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class DatabaseConnectionConfigRegistry {

    /**
     * Duplicates are kept, so registering the same definition twice returns its configs twice.
     */
    private List<DatabaseConnectionConfigDefinition> registry = new LinkedList<>();

    void register(DatabaseConnectionConfigDefinition config) {
        registry.add(config);
    }

    void unregister(String pluginId) {
        // Removes every definition carrying that plugin id, not only the first one.
        registry.removeIf(definition -> definition.getPluginId().equals(pluginId));
    }

    /**
     * Concatenates every provider's configs in registration order. For example, providers
     * returning two and three configs give a list of five.
     */
    public List<DatabaseConnectionConfig> getAll() {
        return registry.stream()
                .flatMap(definition -> definition.getProvider().getDatabaseConnectionConfigs().stream())
                .collect(Collectors.toList());
    }

    public List<DatabaseConnectionConfig> getByPluginId(String pluginId) {
        return registry.stream()
                .filter(definition -> definition.getPluginId().equals(pluginId))
                .flatMap(definition -> definition.getProvider().getDatabaseConnectionConfigs().stream())
                .collect(Collectors.toList());
    }

    public List<DatabaseConnectionConfigEntry> getAllEntries() {
        return registry.stream()
                .map(this::defToEntry)
                .collect(Collectors.toList());
    }

    public List<DatabaseConnectionConfigEntry> getEntriesByPluginId(String pluginId) {
        return registry.stream()
                .filter(definition -> definition.getPluginId().equals(pluginId))
                .map(this::defToEntry)
                .collect(Collectors.toList());
    }

    /**
     * Unlike getAll, this keeps the configs grouped under the definition's plugin id and id.
     */
    private DatabaseConnectionConfigEntry defToEntry(DatabaseConnectionConfigDefinition definition) {
        DatabaseConnectionConfigEntry entry = new DatabaseConnectionConfigEntry();
        entry.setPluginId(definition.getPluginId());
        entry.setId(definition.getId());
        entry.setConfigs(definition.getProvider().getDatabaseConnectionConfigs());
        return entry;
    }

}
