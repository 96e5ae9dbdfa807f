package com.valdador.plugin.framework;

import java.util.List;

/**
 * Gives the enabled modules of the plugins whose object is of a type.
 */
public interface ModuleAccessor {

    <T> List<Module<T>> getModules(Class<T> type);
}
