package com.valdador.plugin.framework.support.module;

import com.valdador.plugin.framework.Module;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.config.ModuleDefinition;

import org.springframework.core.Ordered;

/**
 * The base of a module: it keeps the plugin and the definition that it was made from, and modules
 * are enabled in the order of getOrder.
 */
public abstract class ModuleSupport<T> implements Module<T>, Ordered {

    private Plugin plugin;
    private ModuleDefinition definition;

    public final void init(Plugin plugin, ModuleDefinition definition) throws PluginsException {
        this.plugin = plugin;
        this.definition = definition;
        initModule();
    }

    protected abstract void initModule() throws PluginsException;

    public void enable() throws PluginsException {
    }

    public void disable() throws PluginsException {
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public ModuleDefinition getDefinition() {
        return definition;
    }

    @Override
    public T getObject() {
        return null;
    }

    @Override
    public int getOrder() {
        return 0;
    }
}
