package com.valdador.plugin.framework.support.module;

import com.valdador.plugin.framework.ModuleFactory;

/**
 * A bean of the host that registers module types with the module factory at start.
 */
public interface ModuleRegistrar {

    void registerModules(ModuleFactory moduleFactory);
}
