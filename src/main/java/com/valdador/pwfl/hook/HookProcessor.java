package com.valdador.pwfl.hook;

import java.util.List;

/**
 * Runs the hooks of one hook interface: the system's hooks (beans marked {@link com.valdador.pwfl.hook.annotation.Hook})
 * and the hooks that plugins register under their key.
 */
public interface HookProcessor<T> {

    void initSystemHooks(List<T> hooks);

    void addPluginHook(String pluginKey, Object hook);

    void invalidateForPlugin(String pluginKey);
}
