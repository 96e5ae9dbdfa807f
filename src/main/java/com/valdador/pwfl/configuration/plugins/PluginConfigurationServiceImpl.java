/*
 * Exposes plugin configuration transfer through the registry of transfer definitions: each
 * operation looks up a plugin's provider by plugin ID and hands export, validation or import to
 * it. Export gathers configurations from the registered providers that return one. Validation
 * falls back to an empty result for a plugin with no registered provider, while import throws
 * instead. sortPluginsByImportOrder asks each provider which plugin IDs it must follow and orders
 * the given configurations so that those come first.
 */
package com.valdador.pwfl.configuration.plugins;

import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.plugins.PluginConfigurationDtoRoot;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidatorResult;
import com.valdador.pwfl.plugin.modules.configurationTransfer.ConfigurationTransferRegistry;
import com.valdador.pwfl.plugin.modules.configurationTransfer.PluginConfigurationTransferDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jgrapht.Graph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.DirectedAcyclicGraph;
import org.jgrapht.traverse.TopologicalOrderIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Provides(PluginConfigurationService.class)
public class PluginConfigurationServiceImpl implements PluginConfigurationService {

    private final static Logger log = LoggerFactory.getLogger(PluginConfigurationServiceImpl.class);

    /**
     * Every method resolves definitions or providers through this registry.
     */
    @Autowired
    private ConfigurationTransferRegistry registry;

    @Override
    public Optional<PluginConfigurationTransferDefinition> getPluginTransferDefinitionByPluginId(
            String pluginId
    ) {
        return registry.getByPluginId(pluginId);
    }

    @Override
    public List<PluginConfigurationTransferDefinition> getAllPluginTransferDefinitions() {
        return registry.getAll();
    }

    @Override
    public List<PluginConfigurationDtoRoot> getAllPluginConfigurations() {
        // Providers whose exportConfig returns null are skipped, so a plugin with nothing to
        // export adds no entry to the list.
        List<PluginConfigurationDtoRoot> plugins = registry.getAll().stream()
                .filter(definition -> definition.getProvider().exportConfig() != null)
                .map(definition -> definition.getProvider().exportConfig())
                .collect(Collectors.toList());

        log.trace(
                "[CONFIG TRANSFER] Plugins {} imported",
                plugins.stream().map(PluginConfigurationDtoRoot::getPluginId).collect(Collectors.toList())
        );

        return plugins;
    }

    @Override
    public List<ConfigurationElementTransferValidatorResult> validateExportConfig(
            PluginConfigurationDtoRoot pluginConfig,
            ConfigurationDtoRoot systemConfig
    ) {
        // A plugin ID with no registered definition yields an empty list instead of an error.
        return getPluginProvider(pluginConfig.getPluginId())
                .map(provider -> provider.validateExportConfig(pluginConfig, systemConfig))
                .orElse(Collections.emptyList());
    }

    @Override
    public List<ConfigurationElementTransferValidatorResult> validateImportConfig(
            PluginConfigurationDtoRoot pluginConfig,
            ConfigurationDtoRoot systemConfig
    ) {
        // Same fallback as export validation: an unregistered plugin gives an empty list.
        return getPluginProvider(pluginConfig.getPluginId())
                .map(provider -> provider.validateImportConfig(pluginConfig, systemConfig))
                .orElse(Collections.emptyList());
    }

    /**
     * Returns the IDs of the plugins this one must be imported after, as declared by its provider;
     * an unregistered plugin declares none and so has no ordering constraint.
     */
    private Set<String> importPluginAfterPluginsIds(PluginConfigurationDtoRoot plugin) {
        return getPluginProvider(plugin.getPluginId())
                .map(provider -> provider.importMeAfterPluginsIds(plugin))
                .orElse(Collections.emptySet());
    }

    @Override
    @Transactional
    public void importPluginConfiguration(
            PluginConfigurationDtoRoot config,
            ConfigurationTransferAudit importAudit
    ) {
        Optional<PluginConfigurationProvider> provider = getPluginProvider(
                config.getPluginId()
        );
        // Unlike validation, a missing provider is an error here: PluginsException is thrown, and
        // its message names the DTO class rather than the plugin ID.
        if (provider.isPresent()) {
            provider.get().importConfig(config, importAudit);
        } else {
            throw new PluginsException(
                    "Plugin with configuration dto root class " + config.getClass() + " not " +
                            "registered"
            );
        }
    }

    /**
     * Shared lookup for the methods above: definition by plugin ID, then its provider, empty when
     * the ID is not registered.
     */
    private Optional<PluginConfigurationProvider> getPluginProvider(String pluginId) {
        return registry.getByPluginId(pluginId).map(PluginConfigurationTransferDefinition::getProvider);
    }

    @Override
    public List<PluginConfigurationDtoRoot> sortPluginsByImportOrder(
            List<PluginConfigurationDtoRoot> plugins
    ) {
        // DirectedAcyclicGraph rejects an edge that would close a cycle with
        // IllegalArgumentException, so plugins that declare each other make this method fail
        // instead of returning an order.
        Graph<PluginDependency, DefaultEdge> graph =
                new DirectedAcyclicGraph<>(DefaultEdge.class);

        List<PluginDependency> dependencies = new ArrayList<>();
        for (PluginConfigurationDtoRoot plugin : plugins) {
            dependencies.add(
                    new PluginDependency(
                            plugin,
                            importPluginAfterPluginsIds(plugin)
                    )
            );
        }

        // Indexes the wrappers by plugin ID so that declared IDs can be resolved to vertices;
        // Collectors.toMap throws IllegalStateException if two configurations share a plugin ID.
        Map<String, PluginDependency> dependencyPluginNameToDependencyMap = dependencies.stream()
                .collect(
                        Collectors.toMap(
                                pluginDependency -> pluginDependency.getPlugin().getPluginId(),
                                pluginDependency -> pluginDependency
                        )
                );

        for (PluginDependency dependency : dependencies) {
            graph.addVertex(dependency);
            // An edge runs from the plugin that must come first to the one that declared it.
            // Example: if A declares {B}, the edge is B to A and the order is B, A. IDs absent
            // from the input list are ignored, so a dependency on a plugin that is not being
            // imported imposes no order.
            for (String dependentPluginId : dependency.getDependentPlugins()) {
                PluginDependency dependentPlugin =
                        dependencyPluginNameToDependencyMap.get(dependentPluginId);
                if (dependentPlugin != null) {
                    // addVertex does nothing for a vertex already present; the wrappers compare by
                    // identity and the map holds the same instances, so each plugin is a single
                    // vertex.
                    graph.addVertex(dependentPlugin);
                    graph.addEdge(dependentPlugin, dependency);
                }
            }
        }

        // Topological iteration yields each vertex only after all its predecessors, so
        // prerequisites come first; every input plugin was added as a vertex, so none is dropped
        // from the result.
        TopologicalOrderIterator<PluginDependency, DefaultEdge> moreDependencyFirstIterator =
                new TopologicalOrderIterator<>(graph);

        List<PluginConfigurationDtoRoot> sortedPlugins = new ArrayList<>();
        moreDependencyFirstIterator.forEachRemaining(
                pluginDependency ->
                        sortedPlugins.add(pluginDependency.getPlugin())
        );

        return sortedPlugins;
    }

    /**
     * Pairs a configuration with the plugin IDs it must be imported after; it serves only as a
     * graph vertex and is compared by identity.
     */
    class PluginDependency {
        private final PluginConfigurationDtoRoot plugin;
        private final Set<String> dependentPlugins;

        public PluginDependency(
                PluginConfigurationDtoRoot plugin,
                Set<String> dependentPlugins
        ) {
            this.plugin = plugin;
            this.dependentPlugins = dependentPlugins;
        }

        public PluginConfigurationDtoRoot getPlugin() {
            return plugin;
        }

        public Set<String> getDependentPlugins() {
            return dependentPlugins;
        }
    }
}
