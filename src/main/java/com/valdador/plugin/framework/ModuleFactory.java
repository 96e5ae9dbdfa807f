package com.valdador.plugin.framework;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The module types that the host knows, each under the name of the descriptor element that
 * declares a module of that type.
 */
public class ModuleFactory {

    private final Map<String, Class<? extends Module>> types = new ConcurrentHashMap<>();

    public void registerModule(String name, Class<? extends Module> type) {
        if (types.putIfAbsent(name, type) != null && types.get(name) != type) {
            throw new PluginsException("Module type [" + name + "] is already registered with " + types.get(name));
        }
    }

    public Optional<Class<? extends Module>> getModuleType(String name) {
        return Optional.ofNullable(types.get(name));
    }
}
