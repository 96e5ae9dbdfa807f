/*
 * Mutable holder pairing a mapping key with a SystemMappingsProvider; Lombok gives it accessors
 * and only an all-arguments constructor.
 */
package com.valdador.pwfl.plugin.modules.configurationTransfer;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class ConfigurationTransferMappingsDefinition {
    private String mappingKey;
    private SystemMappingsProvider provider;
}
