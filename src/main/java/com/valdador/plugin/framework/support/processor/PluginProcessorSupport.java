package com.valdador.plugin.framework.support.processor;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginsException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base of a plugin processor that needs only some of the steps.
 */
public abstract class PluginProcessorSupport implements PluginProcessor {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public void processBeforeInitialization(Plugin plugin) throws PluginsException {
    }
}
