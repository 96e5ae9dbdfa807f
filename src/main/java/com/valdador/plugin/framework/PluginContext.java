package com.valdador.plugin.framework;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The Spring context of one plugin: a child of the host's context that loads from the plugin's
 * class loader.
 */
public class PluginContext extends GenericApplicationContext {

    public PluginContext(ApplicationContext parent, ClassLoader classLoader) {
        super(parent);
        setClassLoader(classLoader);
    }

    public void registerSingleton(String name, Object singleton) {
        getBeanFactory().registerSingleton(name, singleton);
    }
}
