/*
 * Holds a loaded plugin's descriptor, class loader and Spring context, and its lifecycle state.
 * PluginManager builds it, sets the state as starting succeeds or fails, and reads it to decide
 * which modules are served.
 */
package com.valdador.plugin.framework;

import com.valdador.plugin.framework.config.PluginDescriptor;

import org.springframework.core.io.Resource;

/**
 * A plugin that the host loaded: its descriptor, class loader, context and state.
 */
public class Plugin {

    /**
     * Every plugin starts in STARTING. PluginManager moves it to ENABLED after all modules are
     * enabled, to FAILED if starting throws, and from ENABLED to DISABLED on shutdown.
     */
    public enum PluginState {
        STARTING, ENABLED, FAILED, DISABLED
    }

    private final PluginDescriptor pluginDescriptor;
    private final ClassLoader classLoader;
    private final PluginContext context;
    /**
     * Volatile, so a state change made while loading or shutting down is seen by threads calling
     * getState, as getModules does.
     */
    private volatile PluginState state = PluginState.STARTING;

    public Plugin(PluginDescriptor pluginDescriptor, ClassLoader classLoader, PluginContext context) {
        this.pluginDescriptor = pluginDescriptor;
        this.classLoader = classLoader;
        this.context = context;
    }

    public String getKey() {
        return pluginDescriptor.getKey();
    }

    public PluginDescriptor getPluginDescriptor() {
        return pluginDescriptor;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public PluginContext getContext() {
        return context;
    }

    /**
     * The location is resolved with a classpath: prefix through the plugin's context, whose class
     * loader is the plugin's, so it finds resources of the plugin's folder or jar.
     */
    public Resource getResource(String location) {
        return context.getResource("classpath:" + location);
    }

    public PluginState getState() {
        return state;
    }

    /**
     * Package-private, so only code in the framework package, such as PluginManager, moves a
     * plugin between states.
     */
    void setState(PluginState state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "Plugin[" + getKey() + "]";
    }
}
