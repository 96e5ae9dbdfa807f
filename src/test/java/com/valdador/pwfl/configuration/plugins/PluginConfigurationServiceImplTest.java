/*
 * Checks how the plugin configuration service orders, validates and imports plugin configurations,
 * using fake providers in a small Spring context that holds only the transfer registry and the
 * service. Each fake provider exports a configuration carrying its plugin id and declares the
 * plugin ids it must be imported after. It refuses every import validation with a message naming
 * itself, and records its id in the shared imported list when its import runs. The tests sort all
 * configurations by import order, import them one by one, and read the recorded order. They also
 * cover a cycle between two plugins and ids that no provider is registered for.
 */
package com.valdador.pwfl.configuration.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.plugin.framework.PluginsException;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.plugins.PluginConfigurationDtoRoot;
import com.valdador.pwfl.configuration.plugins.mapper.PluginConfigurationPropertiesMapping;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidatorResult;
import com.valdador.pwfl.plugin.modules.configurationTransfer.ConfigurationTransferRegistry;
import com.valdador.pwfl.plugin.modules.configurationTransfer.PluginConfigurationTransferDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class PluginConfigurationServiceImplTest {

    /**
     * JUnit 5 makes a new test instance for each test method by default, so this list starts empty
     * in every test and holds the plugin ids in the order their imports ran.
     */
    private final List<String> imported = new ArrayList<>();

    /** A plugin's provider whose configuration must be imported after the named plugins. */
    private PluginConfigurationProvider provider(String pluginId, String... after) {
        // The provider is rebuilt for each call, so every plugin gets its own id and list of
        // prerequisites captured from the arguments.
        return new PluginConfigurationProvider() {
            public PluginConfigurationDtoRoot exportConfig() {
                // The helper that registers providers reads the id back from here, so the registry
                // key and the provider always agree.
                return new PluginConfigurationDtoRoot(pluginId);
            }

            public List<ConfigurationElementTransferValidatorResult> validateExportConfig(PluginConfigurationDtoRoot pluginConfig, ConfigurationDtoRoot systemConfig) {
                return List.of();
            }

            public List<ConfigurationElementTransferValidatorResult> validateImportConfig(PluginConfigurationDtoRoot pluginConfig, ConfigurationDtoRoot systemConfig) {
                // Always an error naming the plugin, so a test can tell which provider the service
                // passed the validation to.
                return List.of(ConfigurationElementTransferValidatorResult.error(pluginId + " refuses"));
            }

            public Set<String> importMeAfterPluginsIds(PluginConfigurationDtoRoot pluginConfig) {
                // With no after ids this is an empty set, meaning no prerequisites. Set.of throws
                // IllegalArgumentException on a repeated id, which would be mixed up with the
                // cycle error the second test expects.
                return Set.of(after);
            }

            public void importConfig(PluginConfigurationDtoRoot pluginConfig, ConfigurationTransferAudit importAudit) {
                // Appends only, so the list records the order in which the service called the
                // imports.
                imported.add(pluginConfig.getPluginId());
            }

            public List<PluginConfigurationPropertiesMapping> getPropertiesMappings() {
                return List.of();
            }
        };
    }

    /**
     * The context is refreshed by its constructor before any registration, so the definitions are
     * added to the live registry bean that the service also receives.
     */
    private PluginConfigurationService service(PluginConfigurationProvider... providers) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ConfigurationTransferRegistry.class, PluginConfigurationServiceImpl.class);
        for (PluginConfigurationProvider provider : providers) {
            String pluginId = provider.exportConfig().getPluginId();
            context.getBean(ConfigurationTransferRegistry.class).register(new PluginConfigurationTransferDefinition(pluginId, PluginConfigurationDtoRoot.class, provider));
        }
        // The service is looked up by its interface, so the test only uses what callers of that
        // interface see.
        return context.getBean(PluginConfigurationService.class);
    }

    @Test
    void pluginsAreImportedAfterThePluginsTheyNeed() {
        // The plugins are registered in reverse of their needed order (reports needs forms, forms
        // needs core). Keeping registration order would therefore give reports, forms, core and
        // fail the check below.
        PluginConfigurationService service = service(provider("reports", "forms"), provider("forms", "core"), provider("core"));

        List<PluginConfigurationDtoRoot> sorted = service.sortPluginsByImportOrder(service.getAllPluginConfigurations());
        // Each import goes through the service, which reaches the provider registered under the
        // configuration's plugin id.
        sorted.forEach(plugin -> service.importPluginConfiguration(plugin, new ConfigurationTransferAudit()));

        assertEquals(List.of("core", "forms", "reports"), imported);
        // The refusal comes back unchanged from the provider registered as reports.
        assertEquals("reports refuses", service.validateImportConfig(new PluginConfigurationDtoRoot("reports"), new ConfigurationDtoRoot()).get(0).getErrorMessage());
        // For a plugin id with no registered provider, validation is expected to give an empty
        // list rather than fail.
        assertEquals(List.of(), service.validateImportConfig(new PluginConfigurationDtoRoot("unknown"), new ConfigurationDtoRoot()));
    }

    @Test
    void pluginsThatNeedEachOtherAndAnUnregisteredPluginAreRefused() {
        // a must come after b and b after a, so no import order exists.
        PluginConfigurationService service = service(provider("a", "b"), provider("b", "a"));

        assertThrows(IllegalArgumentException.class, () -> service.sortPluginsByImportOrder(service.getAllPluginConfigurations()));
        // Importing is stricter than validating here: an unregistered id is expected to throw.
        assertThrows(PluginsException.class, () -> service.importPluginConfiguration(new PluginConfigurationDtoRoot("unknown"), new ConfigurationTransferAudit()));
    }
}
