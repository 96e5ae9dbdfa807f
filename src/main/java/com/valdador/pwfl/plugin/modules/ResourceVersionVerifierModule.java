/*
 * Plugin module that checks, while it is initialised, that the host's fulfilled requirements
 * include the named resource at the required version. If none matches, it throws a
 * PluginsException that names the plugin and lists every requirement the host offers.
 */
package com.valdador.pwfl.plugin.modules;

import com.valdador.plugin.framework.Host;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.Version;
import com.valdador.plugin.framework.support.module.ModuleHelper;
import com.valdador.plugin.framework.support.module.ModuleSupport;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * A plugin's {@code <require resource="plusworkflow" version="3.2"/>}: the plugin starts only where
 * the host offers that resource at that version or a later one.
 */
public class ResourceVersionVerifierModule extends ModuleSupport<Void> {

    @Autowired
    private Host host;

    @Override
    protected void initModule() throws PluginsException {
        String resource = ModuleHelper.getAttribute("resource", getDefinition());
        Version version = Version.parse(ModuleHelper.getAttribute("version", getDefinition()));
        boolean fulfilled = host.fulfilledRequirements().stream()
                .anyMatch(reference -> reference.getName().equals(resource) && reference.getVersion().compareTo(version) >= 0);
        if (!fulfilled) {
            throw new PluginsException("Plugin " + getPlugin().getKey() + " requires " + resource + " " + version
                    + ", the host offers " + host.fulfilledRequirements());
        }
    }
}
