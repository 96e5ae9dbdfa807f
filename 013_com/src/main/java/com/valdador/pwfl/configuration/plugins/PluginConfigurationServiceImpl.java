/*
 * Exposes the plugin configuration-transfer definitions held in the registry and sends export,
 * validation and import of each plugin's configuration to the provider registered under that
 * plugin's id. Every per-plugin call finds the provider through getPluginProvider. An unregistered
 * plugin id therefore gives an empty validation list or an empty dependency set, while importing
 * such a plugin throws. sortPluginsByImportOrder asks each provider which plugin ids must be
 * imported first and returns the plugins in an order that meets those constraints, ready for
 * importPluginConfiguration to be called on each in turn.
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

    private static final Logger log = LoggerFactory.getLogger(PluginConfigurationServiceImpl.class);

    /**
     * Every lookup in this class goes through this registry, so its registration state decides
     * what is exported, validated and imported.
     */
    @Autowired
    private ConfigurationTransferRegistry registry;

    @Override
    public Optional<PluginConfigurationTransferDefinition> getPluginTransferDefinitionByPluginId(String pluginId) {
        return registry.getByPluginId(pluginId);
    }

    @Override
    public List<PluginConfigurationTransferDefinition> getAllPluginTransferDefinitions() {
        return registry.getAll();
    }

    @Override
    public List<PluginConfigurationDtoRoot> getAllPluginConfigurations() {
        // A definition whose provider returns null from exportConfig contributes nothing, so the
        // result can be shorter than the registry list, or empty.
        List<PluginConfigurationDtoRoot> plugins = registry.getAll().stream()
                .filter(definition -> definition.getProvider().exportConfig() != null)
                .map(definition -> definition.getProvider().exportConfig())
                .collect(Collectors.toList());

        log.trace("[CONFIG TRANSFER] Plugins {} imported", plugins.stream()
                .map(PluginConfigurationDtoRoot::getPluginId)
                .collect(Collectors.toList()));

        return plugins;
    }

    @Override
    public List<ConfigurationElementTransferValidatorResult> validateExportConfig(PluginConfigurationDtoRoot pluginConfig, ConfigurationDtoRoot systemConfig) {
        // Validation is delegated to the plugin's provider, and an unregistered plugin id produces
        // no results rather than an error.
        return getPluginProvider(pluginConfig.getPluginId())
                .map(provider -> provider.validateExportConfig(pluginConfig, systemConfig))
                .orElse(Collections.emptyList());
    }

    @Override
    public List<ConfigurationElementTransferValidatorResult> validateImportConfig(PluginConfigurationDtoRoot pluginConfig, ConfigurationDtoRoot systemConfig) {
        return getPluginProvider(pluginConfig.getPluginId())
                .map(provider -> provider.validateImportConfig(pluginConfig, systemConfig))
                .orElse(Collections.emptyList());
    }

    /**
     * Returns the ids of plugins that must be imported before this one, as reported by its
     * provider. It is empty when the plugin is unregistered, which leaves that plugin with no
     * incoming edges in the sort.
     */
    private Set<String> importPluginAfterPluginsIds(PluginConfigurationDtoRoot plugin) {
        return getPluginProvider(plugin.getPluginId())
                .map(provider -> provider.importMeAfterPluginsIds(plugin))
                .orElse(Collections.emptySet());
    }

    @Override
    @Transactional
    public void importPluginConfiguration(PluginConfigurationDtoRoot config, ConfigurationTransferAudit importAudit) {
        // Unlike validation, a missing provider is an error here, and the PluginsException
        // propagates out of this transactional method.
        Optional<PluginConfigurationProvider> provider = getPluginProvider(config.getPluginId());

        if (provider.isPresent()) {
            provider.get().importConfig(config, importAudit);
        } else {
            throw new PluginsException("Plugin with configuration dto root class " + config.getClass() + " not registered");
        }
    }

    private Optional<PluginConfigurationProvider> getPluginProvider(String pluginId) {
        return registry.getByPluginId(pluginId)
                .map(PluginConfigurationTransferDefinition::getProvider);
    }

    @Override
    public List<PluginConfigurationDtoRoot> sortPluginsByImportOrder(List<PluginConfigurationDtoRoot> plugins) {
        // DirectedAcyclicGraph throws IllegalArgumentException on any edge that would close a
        // cycle, so mutually dependent plugins make the sort fail rather than loop.
        Graph<PluginDependency, DefaultEdge> graph = new DirectedAcyclicGraph<>(DefaultEdge.class);

        List<PluginDependency> dependencies = new ArrayList<>();

        for (PluginConfigurationDtoRoot plugin : plugins) {
            dependencies.add(new PluginDependency(plugin, importPluginAfterPluginsIds(plugin)));
        }
        // Keyed by plugin id; Collectors.toMap throws IllegalStateException if two input plugins
        // share an id.
        Map<String, PluginDependency> dependencyPluginNameToDependencyMap = dependencies.stream()
                .collect(Collectors.toMap(dependency -> dependency.getPlugin().getPluginId(), dependency -> dependency));


        // edges point from a plugin that has to be imported first to the plugin waiting for it
        for (PluginDependency dependency : dependencies) {
            // Every plugin is added as a vertex even when it has no dependencies, so none is
            // dropped from the output; addVertex ignores a vertex already present.
            graph.addVertex(dependency);

            for (String dependentPluginId : dependency.getDependentPlugins()) {
                PluginDependency dependentPlugin = dependencyPluginNameToDependencyMap.get(dependentPluginId);
                // Prerequisite ids that are not among the input plugins are ignored, so depending
                // on a plugin that is not being imported does not block the sort.
                if (dependentPlugin != null) {
                    graph.addVertex(dependentPlugin);
                    graph.addEdge(dependentPlugin, dependency);
                }
            }
        }

        // Yields each vertex only after all its predecessors. For example, if A must follow B and
        // B must follow C, the edges C->B and B->A give the order C, B, A.
        TopologicalOrderIterator<PluginDependency, DefaultEdge> moreDependencyFirstIterator =
                new TopologicalOrderIterator<>(graph);

        List<PluginConfigurationDtoRoot> sortedPlugins = new ArrayList<>();

        moreDependencyFirstIterator.forEachRemaining(dependency -> sortedPlugins.add(dependency.getPlugin()));

        return sortedPlugins;
    }

    /**
     * Pairs a plugin configuration with the ids it must be imported after. It has no equals or
     * hashCode, so vertices are matched by identity, which holds because the edges reuse the
     * instances from the map.
     */
    class PluginDependency {
        private final PluginConfigurationDtoRoot plugin;
        private final Set<String> dependentPlugins;

        public PluginDependency(PluginConfigurationDtoRoot plugin,
                                Set<String> dependentPlugins) {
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
