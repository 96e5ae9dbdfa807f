package com.valdador.plugin.framework.support;

import com.valdador.plugin.framework.PluginContext;

/**
 * A module that adds beans to its plugin's context before that context starts.
 */
public interface PluginContextBuilder {

    void buildContext(PluginContext pluginContext);
}
