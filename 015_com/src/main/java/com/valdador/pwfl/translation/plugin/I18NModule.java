/*
 * Builds translators for a plugin from its <i18n> module definition and offers them in two ways.
 * initModule fills a list of translator/scope pairs by one of three paths: a legacy location
 * attribute, explicit <bundle> children, or default message files found in the plugin.
 * buildContext wraps the server-scoped translators in a message source and registers it in the
 * plugin context. enable registers every pair with the shared registry under the plugin key, and
 * disable undoes those registrations. Both buildContext and enable read the list that initModule
 * filled.
 */
package com.valdador.pwfl.translation.plugin;

import com.google.common.collect.Lists;
import com.valdador.plugin.framework.PluginContext;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.config.ModuleDefinition;
import com.valdador.plugin.framework.support.PluginContextBuilder;
import com.valdador.plugin.framework.support.module.ModuleHelper;
import com.valdador.plugin.framework.support.module.ModuleSupport;
import com.valdador.plugin.framework.util.XmlUtils;
import com.valdador.pwfl.translation.PropertiesTranslator;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.TranslatorRegistration;
import com.valdador.pwfl.translation.TranslatorRegistry;
import com.valdador.pwfl.translation.TranslatorScope;
import com.valdador.pwfl.translation.support.MessageSourceTranslator;
import com.valdador.pwfl.translation.support.TranslatorDelegatingMessageSource;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

public class I18NModule extends ModuleSupport<Void> implements PluginContextBuilder, MessageSourceAware {
	public static final String LOCATION_SUFFIX = ".properties";
	public static final String DEFAULT_SERVER = "locale/messages";
	public static final String DEFAULT_BROWSER = "locale/messages_browser";

	@Autowired
	private TranslatorRegistry registry;
	/**
	 * Filled by initModule in definition order and read by buildContext and enable.
	 */
	private List<ScopedTranslator> translators = Lists.newArrayList();
	/**
	 * Handles returned by the registry in enable, kept so disable can unregister exactly these and
	 * then empty the list.
	 */
	private List<TranslatorRegistration> registered = Lists.newArrayList();
	/**
	 * Read only on the legacy path, where it becomes the parent of the single translator.
	 */
	private MessageSource rootMessageSource;
	/**
	 * Set at the start of initLegacy so that createTranslator skips its resource existence check
	 * for legacy locations.
	 */
	private boolean legacy;

	@Override
	public void setMessageSource(MessageSource messageSource) {
		this.rootMessageSource = messageSource;
	}

	@Override
	protected void initModule() throws PluginsException {
		ModuleDefinition definition = getDefinition();
		// Check if legacy "location" attribute exists
		if (ModuleHelper.hasAttribute("location", definition)) {
			initLegacy(definition);
		} else {
			List<Element> bundleElements = XmlUtils.getChildElements("bundle", definition.getElement());
			// With no <bundle> children, missing default files are not an error:
			// addDefaultTranslators adds only the files that exist, so the list may stay empty.
			if (bundleElements.isEmpty()) {
				addDefaultTranslators();
			} else {
				addBundleTranslators(bundleElements);
			}
		}
	}

	/* "Legacy" part of initialization */

	private void initLegacy(ModuleDefinition definition) {
		// Must be set before createTranslator runs, because that method reads the flag to decide
		// whether to check that resources exist.
		this.legacy = true;
		// getElementsByTagName searches all descendants, so a <bundle> at any depth under <i18n>
		// rejects the legacy form.
		if (definition.getElement().getElementsByTagName("bundle").getLength() > 0) {
			throw new PluginsException(
					"You cannot specify <bundle> elements when there is \"location\" attribute on <i18n>!");
		}
		PropertiesTranslator translator = this.createTranslator(definition.getElement());
		// The legacy translator falls back to whatever root message source setMessageSource has
		// stored by this point.
		translator.setParent(new MessageSourceTranslator(this.rootMessageSource));
		addTranslator(translator, TranslatorScope.SERVER);
	}

	private PropertiesTranslator createTranslator(Element element) {
		// Encoding defaults to UTF-8, and the location value is split on commas, so
		// "locale/a,locale/b" gives one translator with two basenames.
		String encoding = ModuleHelper.getAttribute("encoding", element, "UTF-8");
		String locationAttr = ModuleHelper.getAttribute("location", element, true);
		String[] locations = StringUtils.commaDelimitedListToStringArray(locationAttr);
		PropertiesTranslator translator = createTranslator(locations);
		translator.setDefaultEncoding(encoding);
		return translator;
	}

	private PropertiesTranslator createTranslator(String... locations) {
		for (String location : locations) {
			if (!this.legacy) {
				// Each basename must exist with the .properties suffix, so "locale/messages" is
				// checked as "locale/messages.properties"; the first missing one aborts
				// initialization.
				if (!this.getPlugin().getResource(location + LOCATION_SUFFIX).exists()) {
					throw new PluginsException("Messages resource [" + location + "] does not exists");
				}
			}
		}
		PropertiesTranslator translator = new PropertiesTranslator();
		// Bundles and translated classes are resolved through the plugin's context and class
		// loader.
		translator.setBasenames(locations);
		translator.setResourceLoader(this.getPlugin().getContext());
		translator.setTranslatedClassLoader(this.getPlugin().getClassLoader());
		return translator;
	}

	private void addTranslator(Translator translator, TranslatorScope scope) {
		this.translators.add(new ScopedTranslator(translator, scope));
	}

	/* "New" part of initialization */

	private void addBundleTranslators(List<Element> bundles) {
		for (Element bundle : bundles) {
			// Scope defaults to "server" and is upper-cased before valueOf, so "browser" maps to
			// BROWSER; a value with no matching constant makes valueOf throw
			// IllegalArgumentException.
			String scopeAttr = ModuleHelper.getAttribute("scope", bundle, "server");
			PropertiesTranslator translator = this.createTranslator(bundle);
			this.addTranslator(translator, TranslatorScope.valueOf(scopeAttr.toUpperCase()));
		}
	}

	private void addDefaultTranslators() {
		// Existence is checked before createTranslator so that an absent default file is skipped
		// rather than failing; either, both or neither translator may be added.
		if (this.getPlugin().getResource(DEFAULT_SERVER + LOCATION_SUFFIX).exists()) {
			PropertiesTranslator translator = this.createTranslator(DEFAULT_SERVER);
			this.addTranslator(translator, TranslatorScope.SERVER);
		}
		if (getPlugin().getResource(DEFAULT_BROWSER + LOCATION_SUFFIX).exists()) {
			PropertiesTranslator translator = this.createTranslator(DEFAULT_BROWSER);
			this.addTranslator(translator, TranslatorScope.BROWSER);
		}
	}

	/* Plugin methods */

	@Override
	public void buildContext(PluginContext pluginContext) {
		List<Translator> translators = Lists.newArrayList();
		// Only SERVER translators feed the plugin's message source, in list order, while
		// browser-scoped ones reach only the registry through enable. An empty list still yields a
		// registered message source.
		for (ScopedTranslator translator : this.translators) {
			if (translator.scope == TranslatorScope.SERVER) {
				translators.add(translator.translator);
			}
		}
		TranslatorDelegatingMessageSource ms = new TranslatorDelegatingMessageSource(translators);
		pluginContext.registerSingleton("messageSource", ms);
	}

	@Override
	public void enable() throws PluginsException {
		for (ScopedTranslator translator : this.translators) {
			// Each pair is registered under the plugin key with its own scope, and the returned
			// handle is kept for disable.
			TranslatorRegistration registration = this.registry.register(this.getPlugin().getKey(),
					translator.translator, translator.scope);
			this.registered.add(registration);
		}
	}

	@Override
	public void disable() throws PluginsException {
		for (TranslatorRegistration registration : this.registered) {
			registration.unregister();
		}
		// Clearing after unregistering makes a second disable do nothing until enable runs again.
		this.registered.clear();
	}

	@Override
	public int getOrder() {
		// The smallest possible int, so this module comes first wherever modules are sorted by
		// ascending order value.
		return Integer.MIN_VALUE;
	}

	/* Classes */

	static class ScopedTranslator {
		/**
		 * Fields are read directly by buildContext and enable; pairs are created only through
		 * addTranslator.
		 */
		Translator translator;
		TranslatorScope scope;

		ScopedTranslator(Translator translator, TranslatorScope scope) {
			this.translator = translator;
			this.scope = scope;
		}
	}

}
