/*
 * Mutable Lombok bean tying a plugin id to its PluginConfigurationProvider and to the root class
 * of that plugin's configuration DTO, with empty and all-arguments constructors.
 */
package com.valdador.pwfl.plugin.modules.configurationTransfer;

import com.valdador.pwfl.configuration.plugins.PluginConfigurationProvider;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PluginConfigurationTransferDefinition {
    private String pluginId;
    private Class<?> configurationDtoRootClass;
    private PluginConfigurationProvider provider;
}
