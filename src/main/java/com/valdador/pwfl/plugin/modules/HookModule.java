package com.valdador.pwfl.plugin.modules;

import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.support.module.ModuleHelper;
import com.valdador.plugin.framework.support.module.ModuleSupport;
import com.valdador.pwfl.component.support.BeanInstanceFactory;
import com.valdador.pwfl.hook.HookRegistry;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * A plugin's {@code <hook class=""/>}: while the plugin is enabled, the hook class (made in the
 * plugin's context) is one of the hooks of the hook interface that it implements.
 */
public class HookModule extends ModuleSupport<Object> {

    @Autowired
    private HookRegistry hookRegistry;
    private String hookClassName;
    private Object hook;

    @Override
    protected void initModule() throws PluginsException {
        hookClassName = ModuleHelper.getAttribute("class", getDefinition());
    }

    @Override
    public void enable() {
        try {
            hook = new BeanInstanceFactory(getPlugin().getContext()).createInstance(getPlugin().getClassLoader().loadClass(hookClassName));
        } catch (ClassNotFoundException e) {
            throw new PluginsException("Hook class " + hookClassName + " not found", e);
        }
        hookRegistry.registerPluginHooks(getPlugin().getKey(), Collections.singletonList(hook));
    }

    @Override
    public void disable() {
        hookRegistry.invalidatePluginHooks(getPlugin().getKey());
    }

    @Override
    public Object getObject() {
        return hook;
    }
}
