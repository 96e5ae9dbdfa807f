/*
 * Plugin module that loads an Authenticator class from its owning plugin and publishes the
 * instance in the shared AuthenticatorRegistry under a provider key. initModule reads the key and
 * class name from the module definition, and it must run before enable, which uses both. disable
 * removes the entry by the same key. registerModules binds this module type to its definition
 * name.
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
		// The "key" attribute becomes the registry key, so with AuthenticatorRegistryImpl a second
		// enabled module that has the same key fails on registration.
		provider = ModuleHelper.getAttribute("key", getDefinition());
		authenticatorClassName = ModuleHelper.getAttribute("class", getDefinition());
	}

	@Override
	public void enable() {
		this.authenticator = createAuthenticator();
		authenticatorRegistry.registerAuthenticator(provider, authenticator);
	}

	@Override
	public void disable() {
		authenticatorRegistry.unregisterAuthenticator(provider);
	}

	private Authenticator createAuthenticator() {
		Plugin plugin = getPlugin();
		try {
			// The name is resolved through the plugin's own class loader. A missing class, or one
			// that does not implement Authenticator, becomes a PluginsException.
			Class<?> clazz = plugin.getClassLoader().loadClass(authenticatorClassName);
			if (Authenticator.class.isAssignableFrom(clazz)) {
				// The instance is built by a BeanInstanceFactory over the plugin's context, not by
				// plain reflection.
				InstanceFactory instanceFactory = new BeanInstanceFactory(getPlugin().getContext());
				return (Authenticator) instanceFactory.createInstance(clazz);
			} else {
				throw new PluginsException("Authenticator class specified in \"class\" attribute must inherit from "
						+ Authenticator.class);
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
