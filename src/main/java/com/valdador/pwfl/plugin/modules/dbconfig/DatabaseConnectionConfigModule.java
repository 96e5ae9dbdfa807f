/*
 * Plugin module that, on enable, loads the provider class through the plugin's class loader,
 * checks that it implements DatabaseConnectionConfigProvider, creates it with BeanInstanceFactory
 * in the plugin's context and registers the definition; disable unregisters it by plugin id. A
 * single definition object belongs to each module and is filled in two stages: plugin id and key
 * at init, provider at each enable.
 */
package com.valdador.pwfl.plugin.modules.dbconfig;

import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.support.module.ModuleHelper;
import com.valdador.plugin.framework.support.module.ModuleSupport;
import com.valdador.pwfl.component.support.BeanInstanceFactory;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * A plugin's {@code <database-connection-config key="" class=""/>}: while the plugin is enabled, the
 * provider class (made in the plugin's context) stands in the registry under the plugin and the key.
 */
public class DatabaseConnectionConfigModule extends ModuleSupport<DatabaseConnectionConfigDefinition> {

    @Autowired
    private DatabaseConnectionConfigRegistry registry;
    /**
     * The same instance is registered on every enable and returned by getObject, so each enable
     * replaces the provider that was set before.
     */
    private final DatabaseConnectionConfigDefinition definition = new DatabaseConnectionConfigDefinition();
    private String providerClassName;

    @Override
    protected void initModule() throws PluginsException {
        definition.setPluginId(getPlugin().getKey());
        definition.setId(ModuleHelper.getAttribute("key", getDefinition()));
        providerClassName = ModuleHelper.getAttribute("class", getDefinition());
    }

    @Override
    public void enable() {
        try {
            Class<?> type = getPlugin().getClassLoader().loadClass(providerClassName);
            // The type is checked before instantiation, so a class of the wrong kind is rejected
            // without ever being created.
            if (!DatabaseConnectionConfigProvider.class.isAssignableFrom(type)) {
                throw new PluginsException("Class " + providerClassName + " must implement " + DatabaseConnectionConfigProvider.class);
            }
            definition.setProvider((DatabaseConnectionConfigProvider) new BeanInstanceFactory(getPlugin().getContext()).createInstance(type));
        } catch (ClassNotFoundException e) {
            throw new PluginsException("Class " + providerClassName + " not found", e);
        }
        registry.register(definition);
    }

    @Override
    public void disable() {
        // Unregisters by plugin id alone; the key plays no part in the removal.
        registry.unregister(definition.getPluginId());
    }

    @Override
    public DatabaseConnectionConfigDefinition getObject() {
        return definition;
    }
}
