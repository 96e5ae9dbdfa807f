package com.valdador.pwfl.plugin.modules.configurationTransfer;

/**
 * What a plugin hands in to map the system's own settings in the configuration transfer, under a
 * mapping key.
 */
public interface SystemMappingsProvider {
}
