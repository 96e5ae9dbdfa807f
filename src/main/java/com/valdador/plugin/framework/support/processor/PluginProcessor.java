package com.valdador.plugin.framework.support.processor;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginsException;

/**
 * A bean of the host that takes part in the start of every plugin.
 */
public interface PluginProcessor {

    void processBeforeInitialization(Plugin plugin) throws PluginsException;
}
