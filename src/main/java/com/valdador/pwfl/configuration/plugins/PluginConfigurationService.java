/*
 * Declares the service through which the configuration transfer reaches the plugins that
 * registered for it. It looks up their transfer definitions, collects every plugin's
 * configuration, runs the checks before export and import, imports one plugin's configuration into
 * the audit, and orders plugin configurations for import.
 */
package com.valdador.pwfl.configuration.plugins;

import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.plugins.PluginConfigurationDtoRoot;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidatorResult;
import com.valdador.pwfl.plugin.modules.configurationTransfer.PluginConfigurationTransferDefinition;

import java.util.List;
import java.util.Optional;

/**
 * The configuration transfer of the plugins that registered for it.
 */
public interface PluginConfigurationService {

    /**
     * Empty when no plugin registered under the id; PluginConfigurationTransferSupportService
     * turns that case into an empty mapping list.
     */
    Optional<PluginConfigurationTransferDefinition> getPluginTransferDefinitionByPluginId(String pluginId);

    List<PluginConfigurationTransferDefinition> getAllPluginTransferDefinitions();

    List<PluginConfigurationDtoRoot> getAllPluginConfigurations();

    /**
     * Both checks get the whole system configuration beside the plugin's own, the same arguments
     * the provider's checks take.
     */
    List<ConfigurationElementTransferValidatorResult> validateExportConfig(PluginConfigurationDtoRoot pluginConfig, ConfigurationDtoRoot systemConfig);

    List<ConfigurationElementTransferValidatorResult> validateImportConfig(PluginConfigurationDtoRoot pluginConfig, ConfigurationDtoRoot systemConfig);

    void importPluginConfiguration(PluginConfigurationDtoRoot config, ConfigurationTransferAudit importAudit);

    List<PluginConfigurationDtoRoot> sortPluginsByImportOrder(List<PluginConfigurationDtoRoot> plugins);
}
