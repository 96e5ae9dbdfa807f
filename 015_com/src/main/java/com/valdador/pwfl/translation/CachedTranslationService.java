/*
 * Looks up translations through two caches. One maps a scope to its translators by name, loaded
 * from Translators. The other maps a message key and scope pair to the first message found among
 * that scope's translators. Entries expire 60 seconds after they are written, and invalidateAll
 * clears both caches, which TranslatorRegistryImpl calls on every register and unregister. init
 * must run before any lookup, because the caches are created there.
 */
package com.valdador.pwfl.translation;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
public class CachedTranslationService implements TranslationService {

	private static final int EXPIRE_TIME_SEC = 60;

	private LoadingCache<TranslatorScope, Map<String, Translator>> translatorsCache;
	/**
	 * Keys are immutable entries of message key and scope, so equal pairs share one cache slot.
	 */
	private LoadingCache<Map.Entry<String, TranslatorScope>, String> keysCache;

	@PostConstruct
	private void init() {
		initTranslatorsCache();
		initKeysCache();
	}

	private void initTranslatorsCache() {
		translatorsCache = CacheBuilder.newBuilder()
				.expireAfterWrite(EXPIRE_TIME_SEC, TimeUnit.SECONDS)
				.build(new CacheLoader<TranslatorScope, Map<String, Translator>>() {
					@Override
					public Map<String, Translator> load(TranslatorScope scope) throws Exception {
						return Translators.getAllByName(scope);
					}
				});
	}

	private void initKeysCache() {
		keysCache = CacheBuilder.newBuilder()
				.expireAfterWrite(EXPIRE_TIME_SEC, TimeUnit.SECONDS)
				.build(new CacheLoader<Map.Entry<String, TranslatorScope>, String>() {
					@Override
					public String load(Map.Entry<String, TranslatorScope> entry) throws Exception {
						String key = entry.getKey();
						TranslatorScope scope = entry.getValue();
						// A cold key can also trigger a translator load for its scope through
						// translatorsCache.
						List<Translator> translators = getTranslators(scope);
						return findMessage(key, translators);
					}

					private String findMessage(String key, List<Translator> translators) {
						// Translators are tried in the iteration order of the scope's map, and the
						// first one that returns wins. For example, if the first throws
						// NoTranslationException and the second returns a message, the second's
						// message is cached for the pair.
						for (Translator translator : translators) {
							try {
								return translator.getMessage(key);
							} catch (NoTranslationException ex) {
								// NOP
							}
						}
						// Guava does not cache a loader exception, so a key that no translator
						// knows is looked up again on each later call.
						throw new NoTranslationException(key);
					}
				});
	}

	@Override
	public String translate(String key, TranslatorScope scope) {
		try {
			return keysCache.get(Maps.immutableEntry(key, scope));
		} catch (Exception e) {
			// The cache wraps loader failures, so the cause is checked to turn a missing key back
			// into NoTranslationException. Any other failure is rethrown inside a
			// RuntimeException.
			if (e.getCause() instanceof NoTranslationException) {
				throw new NoTranslationException(key);
			}
			throw new RuntimeException(e);
		}
	}

	@Override
	public String translate(String text, String translatorName, TranslatorScope scope, String... args) {
		// Skips both caches. The named translator is fetched through Translators and must hold the
		// text for the current locale.
		Translator translator = Translators.get(translatorName, scope);
		if (hasTranslation(translator, text)) {
			return translator.getMessage(text, args);
		}
		throw new NoTranslationException(text);
	}

	@Override
	public Map.Entry<String, Translator> getContainingTranslator(String key, TranslatorScope scope) {
		try {
			Map<String, Translator> translators = getTranslatorsByName(scope);
			for (Map.Entry<String, Translator> entry : translators.entrySet()) {
				if (hasTranslation(entry.getValue(), key)) {
					return entry;
				}
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		// When no translator in the scope holds the key for the current locale, an entry named
		// "empty" paired with EmptyTranslator is returned instead of null.
		return Maps.immutableEntry("empty", EmptyTranslator.INSTANCE);
	}

	private List<Translator> getTranslators(TranslatorScope scope) throws ExecutionException {
		return Lists.newArrayList(translatorsCache.get(scope).values());
	}

	private Map<String, Translator> getTranslatorsByName(TranslatorScope scope) throws ExecutionException {
		return translatorsCache.get(scope);
	}

	private boolean hasTranslation(Translator translator, String key) {
		// The locale comes from Spring's LocaleContextHolder, so the result depends on the locale
		// bound to the calling thread.
		Locale locale = LocaleContextHolder.getLocale();
		Map<String, String> messages = translator.getMessages(locale);
		return messages.containsKey(key);
	}

	public void invalidateAll() {
		translatorsCache.invalidateAll();
		keysCache.invalidateAll();
	}
}
