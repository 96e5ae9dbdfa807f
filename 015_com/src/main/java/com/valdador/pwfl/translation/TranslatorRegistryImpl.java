/*
 * Keeps registered translators grouped by scope, with each scope's RegisteredTranslators created
 * on first access. Registering or unregistering a translator clears both caches of
 * CachedTranslationService, so cached lookups do not outlive the change. The constructor hands
 * this registry to the static Translators helper, which the cached service also queries. Lookups
 * that find nothing return EmptyTranslator.INSTANCE instead of null.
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

/**
 * Default implementation of <code>TranslatorRegistry</code>.
 */
@Component
@Provides(TranslatorRegistry.class)
public class TranslatorRegistryImpl implements TranslatorRegistry {

	private final ConcurrentMap<TranslatorScope, RegisteredTranslators> translators = Maps.newConcurrentMap();
	CachedTranslationService cachedTranslationService;

	/**
	* Translator registry implementation constructor
	*
	* 	@param cachedTranslationService - go to <code>CachedTranslationService</code> class
	* 			for more info.
	*/
	@Autowired
	public TranslatorRegistryImpl(CachedTranslationService cachedTranslationService) {
		this.cachedTranslationService = cachedTranslationService;
		Translators.setupTranslatorRegistry(this);
	}

	@Override
	public TranslatorRegistration register(String name, Translator translator, TranslatorScope scope) {
		Assert.notNull(translator);
		// EmptyTranslator is refused because lookups return it to mean nothing was found.
		Assert.isTrue(!(translator instanceof EmptyTranslator));
		RegisteredTranslators scoped = scopedTranslators(scope);
		RegisteredTranslator registered = scoped.add(name, translator, scope);
		// Cached maps and messages may now be stale, so they are dropped. The next lookup reloads
		// them.
		cachedTranslationService.invalidateAll();
		return new Registration(registered);
	}

	public Translator get(String name) {
		return get(name, TranslatorScope.SERVER);
	}

	public List<Translator> getAll(TranslatorScope scope) {
		List<Translator> translatorList = new LinkedList<>();
		// Like get, this creates the scope on first use.
		List<RegisteredTranslator> registeredTranslators = scopedTranslators(scope).getAll();
		for (RegisteredTranslator translator : registeredTranslators) {
			translatorList.add(translator.getTranslator());
		}
		return translatorList;
	}

	public Map<String, Translator> getAllByName(TranslatorScope scope) {
		// If two entries in a scope share a name, the later one in getAll's order overwrites the
		// earlier one here.
		Map<String, Translator> translatorsByName = Maps.newHashMap();
		List<RegisteredTranslator> registeredTranslators = scopedTranslators(scope).getAll();
		for (RegisteredTranslator translator : registeredTranslators) {
			translatorsByName.put(translator.getName(), translator.getTranslator());
		}
		return translatorsByName;
	}

	@Override
	public Translator get(String name, TranslatorScope scope) {
		Assert.hasText(name);
		Assert.notNull(scope);
		RegisteredTranslators scoped = scopedTranslators(scope);
		return returnTranslator(scoped.get(name));
	}

	@Override
	public Translator forClass(Class<?> clazz) {
		Assert.notNull(clazz);
		// Class-based lookup searches only the SERVER scope.
		RegisteredTranslators scoped = scopedTranslators(TranslatorScope.SERVER);
		return returnTranslator(scoped.forClass(clazz));
	}

	private Translator returnTranslator(RegisteredTranslator translator) {
		return (translator != null) ? translator.getTranslator() : (Translator) EmptyTranslator.INSTANCE;
	}

	private RegisteredTranslators scopedTranslators(TranslatorScope scope) {
		// Concurrent first calls may each build a RegisteredTranslators, but putIfAbsent stores
		// only one, and the get that follows returns that stored instance to every caller.
		translators.putIfAbsent(scope, new RegisteredTranslators(scope));
		return translators.get(scope);
	}

	/**
	 * Registered translator implementation.
	 */
	private class Registration implements TranslatorRegistration {

		/**
		 * Holds the exact entry that was added, so unregister removes this registration and not
		 * others with the same name.
		 */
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
			// Removal and cache clearing run under the scope map's monitor, so two unregister
			// calls do not interleave.
			synchronized (translators) {
				RegisteredTranslators scoped = scopedTranslators(translator.getScope());
				scoped.remove(translator);
				cachedTranslationService.invalidateAll();
			}
		}
	}
}
