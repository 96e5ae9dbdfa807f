package com.valdador.pwfl.plugin.modules;

import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.support.module.ModuleHelper;
import com.valdador.plugin.framework.support.module.ModuleSupport;
import com.valdador.pwfl.component.support.BeanInstanceFactory;

/**
 * A plugin's {@code <upgrader class=""/>}: a Runnable of the plugin (made in its context) that
 * brings the plugin's data up to date; it runs each time the plugin is enabled, before the plugin's
 * other modules.
 */
public class UpgraderModule extends ModuleSupport<Void> {

    private String upgraderClassName;

    @Override
    protected void initModule() throws PluginsException {
        upgraderClassName = ModuleHelper.getAttribute("class", getDefinition());
    }

    @Override
    public void enable() {
        Class<?> type;
        try {
            type = getPlugin().getClassLoader().loadClass(upgraderClassName);
        } catch (ClassNotFoundException e) {
            throw new PluginsException("Upgrader class " + upgraderClassName + " not found", e);
        }
        if (!Runnable.class.isAssignableFrom(type)) {
            throw new PluginsException("Upgrader class " + upgraderClassName + " must implement " + Runnable.class);
        }
        ((Runnable) new BeanInstanceFactory(getPlugin().getContext()).createInstance(type)).run();
    }

    @Override
    public int getOrder() {
        return -1;
    }
}
