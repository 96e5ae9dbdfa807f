/*
 * Plugin module that turns an authenticator module definition into a live Authenticator held in
 * the shared registry. initModule reads the provider key and the class name from the definition's
 * attributes. enable loads that class through the plugin's class loader, builds it with the
 * plugin's context and registers it under the key, and disable removes it again. initModule must
 * therefore run before enable, and registerModules makes this module type known under the name
 * authenticator.
 */
package com.valdador.pwfl.security;

import com.valdador.plugin.framework.ModuleFactory;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.support.module.ModuleHelper;
import com.valdador.plugin.framework.support.module.ModuleRegistrar;
import com.valdador.plugin.framework.support.module.ModuleSupport;
import com.valdador.pwfl.component.support.BeanInstanceFactory;
import com.valdador.pwfl.component.support.InstanceFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AuthenticatorModule extends ModuleSupport<Void> implements ModuleRegistrar {

    private static final String NAME = "authenticator";

    @Autowired
    private AuthenticatorRegistry authenticatorRegistry;
    private String provider;
    private String authenticatorClassName;
    private Authenticator authenticator;

    @Override
    protected void initModule() throws PluginsException {
        provider = ModuleHelper.getAttribute("key", getDefinition());
        authenticatorClassName = ModuleHelper.getAttribute("class", getDefinition());
    }

    @Override
    public void enable() {
        // A new instance is built on each enable, and registration throws if another authenticator
        // already holds this provider key.
        authenticator = createAuthenticator();
        authenticatorRegistry.registerAuthenticator(provider, authenticator);
    }

    @Override
    public void disable() {
        authenticatorRegistry.unregisterAuthenticator(provider);
    }

    /**
     * Throws PluginsException when the plugin's class loader cannot find the class or the class
     * does not implement Authenticator. The type check runs before any instance is created, so a
     * wrong class is never instantiated.
     */
    private Authenticator createAuthenticator() {
        Plugin plugin = getPlugin();
        try {
            Class<?> clazz = plugin.getClassLoader().loadClass(authenticatorClassName);
            if (Authenticator.class.isAssignableFrom(clazz)) {
                InstanceFactory instanceFactory = new BeanInstanceFactory(this.getPlugin().getContext());
                return (Authenticator) instanceFactory.createInstance(clazz);
            } else {
                throw new PluginsException("Authenticator class specified in \"class\" attribute must inherit from " + Authenticator.class);
            }
        } catch (ClassNotFoundException e) {
            throw new PluginsException("Authenticator class specified in \"class\" attribute not found", e);
        }
    }


    @Override
    public void registerModules(ModuleFactory moduleFactory) {
        moduleFactory.registerModule(NAME, AuthenticatorModule.class);
    }

}
