/*
 * Registers three definitions from two plugins with a DatabaseConnectionConfigRegistry. It then
 * checks the lookups by plugin, the whole set of configs and entries, and what remains after one
 * plugin is unregistered.
 */
package com.valdador.pwfl.plugin.modules.dbconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.dbconfig.DatabaseConnectionConfigEntry;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DatabaseConnectionConfigRegistryTest {

    /**
     * The provider lambda returns the given list itself, so later changes to a mutable list show
     * in what the registry reports.
     */
    private static DatabaseConnectionConfigDefinition definition(String pluginId, String id, List<DatabaseConnectionConfig> configs) {
        DatabaseConnectionConfigDefinition definition = new DatabaseConnectionConfigDefinition();
        definition.setPluginId(pluginId);
        definition.setId(id);
        definition.setProvider(() -> configs);
        return definition;
    }

    /** A plugin's configs are asked of its providers on each call, and go with all of its definitions when it is unregistered. */
    @Test
    void aPluginsConnectionsAreItsProvidersCurrentOnesUntilItIsUnregistered() {
        DatabaseConnectionConfigRegistry registry = new DatabaseConnectionConfigRegistry();
        List<DatabaseConnectionConfig> reports = new ArrayList<>(List.of(new DatabaseConnectionConfig()));
        DatabaseConnectionConfig archive = new DatabaseConnectionConfig();
        registry.register(definition("reports", "main", reports));
        registry.register(definition("reports", "copy", List.of()));
        registry.register(definition("archive", "main", List.of(archive)));
        // Added after registration; the count of 2 below shows that it is seen.
        reports.add(new DatabaseConnectionConfig());

        List<DatabaseConnectionConfigEntry> entries = registry.getEntriesByPluginId("reports");

        assertEquals(2, registry.getByPluginId("reports").size());
        // There is one entry per definition, in registration order, even for "copy" whose provider
        // is empty.
        assertEquals(List.of("main", "copy"), entries.stream().map(DatabaseConnectionConfigEntry::getId).toList());
        // Three configs: two from the reports "main" list and the one archive config.
        assertEquals(3, registry.getAll().size());
        registry.unregister("reports");
        assertEquals(List.of(archive), registry.getAll());
        assertEquals(1, registry.getAllEntries().size());
    }
}
