package com.valdador.pwfl.configuration;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;

/**
 * The system's configuration as a tree to export: the whole of it, or the part that the user chose.
 */
public interface ConfigurationExportService {

    ConfigurationDtoRoot getBaseConfiguration();

    ConfigurationDtoRoot exportConfiguration(ConfigurationDtoRoot config);
}
