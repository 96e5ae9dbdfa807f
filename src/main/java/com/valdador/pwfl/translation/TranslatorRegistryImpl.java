/*
 * Keeps registered translators grouped per scope in a concurrent map of RegisteredTranslators,
 * creating each group the first time its scope is used. register and unregister both clear the
 * whole CachedTranslationService, so cached lookups do not outlive a change in the registered set.
 * Lookups that find nothing return EmptyTranslator.INSTANCE rather than null.
 */
package com.valdador.pwfl.translation;

import com.google.common.collect.Maps;
import com.valdador.plugin.framework.service.Provides;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
@Provides(TranslatorRegistry.class)
public class TranslatorRegistryImpl implements TranslatorRegistry {
	private final ConcurrentMap<TranslatorScope, RegisteredTranslators> translators = Maps.newConcurrentMap();
	CachedTranslationService cachedTranslationService;

	@Autowired
	public TranslatorRegistryImpl(CachedTranslationService cachedTranslationService) {
		this.cachedTranslationService = cachedTranslationService;
		// The constructor hands this instance to the static Translators holder, so it can be
		// reached there once Spring builds it.
		Translators.setupTranslatorRegistry(this);
	}

	@Override
	public TranslatorRegistration register(String name, Translator translator, TranslatorScope scope) {
		Assert.notNull(translator, "[Assertion failed] - this argument is required; it must not be null");
		// EmptyTranslator is the "not found" result of get and forClass, so a registered one could
		// not be told apart from a miss.
		Assert.isTrue(!(translator instanceof EmptyTranslator), "[Assertion failed] - this expression must be true");
		
		RegisteredTranslators scoped = scopedTranslators(scope);
		
		RegisteredTranslator registered = scoped.add(name, translator, scope);
		
		// The whole cache is cleared on every registration, so a startup that registers N bundles
		// clears it N times.
		cachedTranslationService.invalidateAll();
		return new Registration(registered);
	}

	/**
	 * Shortcut that looks the name up in SERVER scope.
	 */
	public Translator get(String name) {
		return get(name, TranslatorScope.SERVER);
	}

	/**
	 * A scope with no registrations creates an empty group and returns an empty list.
	 */
	public List<Translator> getAll(TranslatorScope scope) {
		List<Translator> translatorList = new LinkedList<>();
		
		List<RegisteredTranslator> registeredTranslators = scopedTranslators(scope).getAll();
		for (RegisteredTranslator translator : registeredTranslators) {
			translatorList.add(translator.getTranslator());
		}
		return translatorList;
	}
	
	@Override
	public Map<String, Translator> getAllByName(TranslatorScope scope) {
		Map<String, Translator> translatorsByName = Maps.newHashMap();
		List<RegisteredTranslator> registeredTranslators = scopedTranslators(scope).getAll();
		for (RegisteredTranslator translator : registeredTranslators) {
			// If two registrations in one scope share a name, the one later in getAll's order
			// replaces the earlier one in this map.
			translatorsByName.put(translator.getName(), translator.getTranslator());
		
		}
		return translatorsByName;
	}

	@Override
	public Translator get(String name, TranslatorScope scope) {
		Assert.hasText(name,
				"[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
		Assert.notNull(scope, "[Assertion failed] - this argument is required; it must not be null");
		
		RegisteredTranslators scoped = scopedTranslators(scope);
		
		return returnTranslator(scoped.get(name));
	}

	@Override
	public Translator forClass(Class<?> clazz) {
		Assert.notNull(clazz, "[Assertion failed] - this argument is required; it must not be null");
		
		// Only SERVER scope is searched; class-based lookup never looks at translators in other
		// scopes.
		RegisteredTranslators scoped = scopedTranslators(TranslatorScope.SERVER);
		
		return returnTranslator(scoped.forClass(clazz));
	}

	private Translator returnTranslator(RegisteredTranslator translator) {
		return translator != null ? translator.getTranslator() : EmptyTranslator.INSTANCE;
	}
	
	private RegisteredTranslators scopedTranslators(TranslatorScope scope) {
		// With putIfAbsent followed by get, every caller gets the same group even when threads
		// race; a group created by a losing thread is discarded.
		translators.putIfAbsent(scope, new RegisteredTranslators(scope));
		return translators.get(scope);
	}

	/**
	 * The handle returned by register; it keeps the exact RegisteredTranslator, so unregister
	 * removes that entry and no other entry with the same name.
	 */
	private class Registration implements TranslatorRegistration {
		private final RegisteredTranslator translator;

		public Registration(RegisteredTranslator translator) {
			this.translator = translator;
		}

		public String getTranslatorName() {
			return translator.getName();
		}

		public Translator translator() {
			return translator.getTranslator();
		}

		@Override
		public void unregister() {
			// unregister calls are serialized on the map's monitor, and the cache is cleared only
			// after the entry has been removed from its scope group.
			synchronized (translators) {
				RegisteredTranslators scoped = scopedTranslators(translator.getScope());
				scoped.remove(translator);
				cachedTranslationService.invalidateAll();
			}
		}
	}
}
