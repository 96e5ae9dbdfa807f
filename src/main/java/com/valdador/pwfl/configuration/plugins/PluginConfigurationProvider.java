package com.valdador.pwfl.configuration.plugins;

import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.plugins.PluginConfigurationDtoRoot;
import com.valdador.pwfl.configuration.plugins.mapper.PluginConfigurationPropertiesMapping;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidatorResult;

import java.util.List;
import java.util.Set;

/**
 * What a plugin hands the configuration transfer: its configuration to export, the checks of it
 * and its import, the plugins whose configuration must be imported first, and how the values of
 * its gadgets' properties are mapped.
 */
public interface PluginConfigurationProvider {

    PluginConfigurationDtoRoot exportConfig();

    List<ConfigurationElementTransferValidatorResult> validateExportConfig(PluginConfigurationDtoRoot pluginConfig, ConfigurationDtoRoot systemConfig);

    List<ConfigurationElementTransferValidatorResult> validateImportConfig(PluginConfigurationDtoRoot pluginConfig, ConfigurationDtoRoot systemConfig);

    Set<String> importMeAfterPluginsIds(PluginConfigurationDtoRoot pluginConfig);

    void importConfig(PluginConfigurationDtoRoot pluginConfig, ConfigurationTransferAudit importAudit);

    List<PluginConfigurationPropertiesMapping> getPropertiesMappings();
}
