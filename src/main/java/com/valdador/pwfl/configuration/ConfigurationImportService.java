package com.valdador.pwfl.configuration;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;

/**
 * Imports a configuration tree that another system exported. Without the flag, the imported
 * scheduled tasks are deactivated.
 */
public interface ConfigurationImportService {

    void importConfiguration(ConfigurationDtoRoot config, String defaultUserPassword, String defaultGroup, boolean deactivateScheduledTasks);

    ConfigurationTransferResult importConfigurationWithResults(ConfigurationDtoRoot config, String defaultUserPassword, String defaultGroup, boolean deactivateScheduledTasks);

    void importConfiguration(ConfigurationDtoRoot config, String defaultUserPassword, String defaultGroup);

    ConfigurationTransferResult importConfigurationWithResults(ConfigurationDtoRoot config, String defaultUserPassword, String defaultGroup);
}
