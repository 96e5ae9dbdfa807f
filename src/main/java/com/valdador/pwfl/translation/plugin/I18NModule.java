/*
 * initModule builds the translators, wraps each one in a GuiTranslator named by the plugin key,
 * and stores it with its scope in one list. buildContext exposes the server-scoped entries as one
 * delegating message source. enable registers every entry with the shared registry, and disable
 * reverses those registrations. initModule must run first, and in legacy mode the root message
 * source must already be set.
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
import com.valdador.pwfl.translation.GuiTranslator;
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

/**
 * Module providing localized message bundles for a plugin.
 * <p>
 * Bundles can be declared with {@code <bundle>} elements, each with a server or browser scope. Without any bundle
 * elements, the default locations locale/messages (server) and locale/messages_browser (browser) are used when
 * present. A {@code location} attribute on the module element selects the legacy single server bundle, which falls
 * back to the root message source.
 * <p>
 * Server scoped translators are exposed in the plugin context as the {@code messageSource} bean.
 */
public class I18NModule extends ModuleSupport<Void> implements PluginContextBuilder, MessageSourceAware {

	public static final String LOCATION_SUFFIX = ".properties";

	public static final String DEFAULT_SERVER = "locale/messages";
	public static final String DEFAULT_BROWSER = "locale/messages_browser";

	@Autowired
	private TranslatorRegistry registry;

	/**
	 * Set only by initLegacy; when true, createTranslator skips the check that each location file
	 * exists.
	 */
	private boolean legacy;
	private MessageSource rootMessageSource;

	/**
	 * Filled by initModule in declaration order, then read by buildContext and enable.
	 */
	private List<ScopedTranslator> translators = Lists.newArrayList();
	/**
	 * Handles returned by the registry during enable, kept so that disable undoes exactly those
	 * registrations.
	 */
	private List<TranslatorRegistration> registered = Lists.newArrayList();

	@Override
	public void setMessageSource(MessageSource messageSource) {
		this.rootMessageSource = messageSource;
	}

	@Override
	protected void initModule() throws PluginsException {
		ModuleDefinition definition = getDefinition();
		// A location attribute takes priority over bundle elements; without either, the default
		// locations are used, which may add nothing if neither file exists.
		if (ModuleHelper.hasAttribute("location", definition)) {
			initLegacy(definition);
		} else {
			List<Element> bundleElements = XmlUtils.getChildElements("bundle", definition.getElement());
			if (bundleElements.isEmpty()) {
				addDefaultTranslators();
			} else {
				addBundleTranslators(bundleElements);
			}
		}
	}

	private void initLegacy(ModuleDefinition definition) {
		this.legacy = true;
		// getElementsByTagName matches bundle elements at any depth, so nested ones are rejected
		// too.
		if (definition.getElement().getElementsByTagName("bundle").getLength() > 0) {
			throw new PluginsException(
					"You cannot specify <bundle> elements when there is \"location\" attribute on <i18n>!");
		}
		PropertiesTranslator translator = createTranslator(definition.getElement());
		translator.setParent(new MessageSourceTranslator(rootMessageSource));
		addTranslator(translator, TranslatorScope.SERVER);
	}

	private PropertiesTranslator createTranslator(Element element) {
		String encoding = ModuleHelper.getAttribute("encoding", element, "UTF-8");
		String locationAttr = ModuleHelper.getAttribute("location", element, true);

		// A location of "a/msgs,b/msgs" becomes the basenames a/msgs and b/msgs; the location
		// attribute is required here.
		String[] locations = StringUtils.commaDelimitedListToStringArray(locationAttr);
		PropertiesTranslator translator = createTranslator(locations);
		translator.setDefaultEncoding(encoding);
		return translator;
	}

	/**
	 * Outside legacy mode each location needs a matching .properties file in the plugin, e.g.
	 * locale/messages needs locale/messages.properties, or a PluginsException is thrown before any
	 * translator is created.
	 */
	private PropertiesTranslator createTranslator(String... locations) {
		for (String location : locations) {
			if (!legacy && !getPlugin().getResource(location + LOCATION_SUFFIX).exists())
				throw new PluginsException("Messages resource [" + location + "] does not exists");
		}

		PropertiesTranslator translator = new PropertiesTranslator();
		translator.setBasenames(locations);
		translator.setResourceLoader(getPlugin().getContext());
		translator.setTranslatedClassLoader(getPlugin().getClassLoader());
		return translator;
	}

	/**
	 * The GuiTranslator wrapper, with the given translator as its parent, is what gets stored,
	 * registered and exposed, not the inner translator.
	 */
	private void addTranslator(Translator translator, TranslatorScope scope) {
		String name = getPlugin().getKey();
		GuiTranslator guiTranslator = new GuiTranslator(name, scope);
		guiTranslator.setParent(translator);
		translators.add(new ScopedTranslator(guiTranslator, scope));
	}

	private void addBundleTranslators(List<Element> bundles) {
		for (Element bundle : bundles) {
			// Scope defaults to server and is upper-cased for the enum lookup, so "browser"
			// selects BROWSER and an unknown name makes valueOf throw IllegalArgumentException.
			String scopeAttr = ModuleHelper.getAttribute("scope", bundle, "server");
			PropertiesTranslator translator = createTranslator(bundle);
			addTranslator(translator, TranslatorScope.valueOf(scopeAttr.toUpperCase()));
		}
	}

	/**
	 * Each default location is added only when its .properties file exists, so this can add zero,
	 * one or two translators.
	 */
	private void addDefaultTranslators() {
		if (getPlugin().getResource(DEFAULT_SERVER + LOCATION_SUFFIX).exists()) {
			PropertiesTranslator translator = createTranslator(DEFAULT_SERVER);
			addTranslator(translator, TranslatorScope.SERVER);
		}
		if (getPlugin().getResource(DEFAULT_BROWSER + LOCATION_SUFFIX).exists()) {
			PropertiesTranslator translator = createTranslator(DEFAULT_BROWSER);
			addTranslator(translator, TranslatorScope.BROWSER);
		}
	}

	@Override
	public void buildContext(PluginContext pluginContext) {
		// This local list shadows the field and collects only the server-scoped wrappers in
		// declaration order, so browser ones never reach the message source.
		List<Translator> translators = Lists.newArrayList();
		for (ScopedTranslator translator : this.translators) {
			if (translator.scope == TranslatorScope.SERVER) {
				translators.add(translator.translator);
			}
		}
		// Registered as the messageSource singleton even when the list is empty.
		TranslatorDelegatingMessageSource ms = new TranslatorDelegatingMessageSource(translators);
		pluginContext.registerSingleton("messageSource", ms);
	}

	@Override
	public void enable() throws PluginsException {
		for (ScopedTranslator translator : translators) {
			TranslatorRegistration registration = registry.register(getPlugin().getKey(), translator.translator,
					translator.scope);
			registered.add(registration);
		}
	}

	@Override
	public void disable() throws PluginsException {
		for (TranslatorRegistration registration : registered) {
			registration.unregister();
		}
		// Clearing the list lets a later enable start fresh instead of unregistering old handles a
		// second time.
		registered.clear();
	}

	@Override
	public int getOrder() {
		return Integer.MIN_VALUE;
	}

	static class ScopedTranslator {
		Translator translator;
		TranslatorScope scope;

		ScopedTranslator(Translator translator, TranslatorScope scope) {
			this.translator = translator;
			this.scope = scope;
		}
	}
}
