/*
 * Translates keys with translators grouped by scope, using two in-memory caches that expire 60 s
 * after each write. The first maps a scope to its translators by name, loaded through
 * Translators.getAllByName. The second maps a key, locale and scope to the resolved message. A
 * miss in the key cache reads the translators through the first cache and asks each one in turn.
 * Both caches are created in the PostConstruct init, so translation calls need that step done
 * first. invalidateAll clears both caches.
 */
package com.valdador.pwfl.translation;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.InMemoryCacheConfig;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.annotation.PostConstruct;

import lombok.Value;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
public class CachedTranslationService implements TranslationService {

    /**
     * Both caches share this expiry, so a changed translation can stay visible for up to 60
     * seconds unless invalidateAll runs.
     */
    private static final int EXPIRE_TIME_SEC = 60;
    @Autowired
    private CacheFactory cacheFactory;
    private PlusWorkflowCache<TranslatorScope, Map<String, Translator>> translatorsCache;
    private PlusWorkflowCache<TranslationKey, String> keysCache;

    @PostConstruct
    private void init() {
        initTranslatorsCache();
        initKeysCache();
    }

    private void initTranslatorsCache() {
        InMemoryCacheConfig<TranslatorScope, Map<String, Translator>> cacheConfig = InMemoryCacheConfig.<TranslatorScope, Map<String, Translator>>builder()
                .expireAfterWrite(Duration.ofSeconds(EXPIRE_TIME_SEC))
                .loadFunction(Translators::getAllByName)
                .build();
        translatorsCache = cacheFactory.createInMemoryCache(SystemCacheId.TRANSLATORS_CACHE, cacheConfig);
    }

    private void initKeysCache() {
        InMemoryCacheConfig<TranslationKey, String> cacheConfig = InMemoryCacheConfig.<TranslationKey, String>builder()
                .expireAfterWrite(Duration.ofSeconds(EXPIRE_TIME_SEC))
                .loadFunction(this::loadTranslationKey)
                .build();
        keysCache = cacheFactory.createInMemoryCache(SystemCacheId.TRANSLATION_KEY_CACHE, cacheConfig);
    }

    /**
     * This is the key cache's loader, and it runs only on a miss for that exact key, locale and
     * scope.
     */
    private String loadTranslationKey(TranslationKey translationKey) {
        String key = translationKey.getKey();
        Locale locale = translationKey.getLocale();
        TranslatorScope scope = translationKey.getScope();
        List<Translator> translators = getTranslators(scope);
        return findMessage(key, locale, translators);
    }

    /**
     * Translators are tried in the iteration order of the scope's map, and the first one that does
     * not throw NoTranslationException wins. An empty list or all misses ends in
     * NoTranslationException for the key.
     */
    private String findMessage(String key, Locale locale, List<Translator> translators) {
        for (Translator translator : translators) {
            try {
                return translator.getMessage(key, locale);
            } catch (NoTranslationException ex) {
                // next translator
            }
        }
        throw new NoTranslationException(key);
    }

    @Override
    public String translate(String key, TranslatorScope scope) {
        return translate(key, scope, LocaleContextHolder.getLocale());
    }

    @Override
    public String translate(String key, TranslatorScope scope, Locale locale) {
        // Loader failures are sorted by their cause. A missing translation comes back as a new
        // NoTranslationException for the key, and every other failure is wrapped in
        // RuntimeException.
        try {
            return keysCache.get(new TranslationKey(key, locale, scope));
        } catch (Exception e) {
            if (e.getCause() instanceof NoTranslationException) {
                throw new NoTranslationException(key);
            }
            throw new RuntimeException(e);
        }
    }

    @Override
    public String translate(String text, String translatorName, TranslatorScope scope, String... args) {
        return translate(text, translatorName, scope, LocaleContextHolder.getLocale(), args);
    }

    @Override
    public String translate(String text, String translatorName, TranslatorScope scope, Locale locale, String... args) {
        // This overload skips both caches and checks that the key is present for the locale before
        // formatting with args. An absent key gives NoTranslationException instead of whatever the
        // translator would return.
        Translator translator = Translators.get(translatorName, scope);
        if (hasTranslation(translator, text, locale)) {
            return translator.getMessage(text, locale, args);
        } else {
            throw new NoTranslationException(text);
        }
    }


    @Override
    public Map.Entry<String, Translator> getContainingTranslator(String key, TranslatorScope scope, Locale locale) {
        try {
            // Returns the first entry, in map order, whose translator holds the key for the
            // locale. If none holds it, an entry named empty with EmptyTranslator.INSTANCE is
            // returned rather than null.
            Map<String, Translator> translators = getTranslatorsByName(scope);
            for (Map.Entry<String, Translator> entry : translators.entrySet()) {
                if (hasTranslation(entry.getValue(), key, locale)) {
                    return entry;
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return Maps.immutableEntry("empty", EmptyTranslator.INSTANCE);
    }

    /**
     * A failed translator load is rethrown as a RuntimeException carrying the original failure.
     */
    private List<Translator> getTranslators(TranslatorScope scope) {
        try {
            // The values are copied into a new list, so the caller never holds the cached map's
            // own view.
            return Lists.newArrayList(translatorsCache.get(scope).values());
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    private Map<String, Translator> getTranslatorsByName(TranslatorScope scope) throws ExecutionException {
        return translatorsCache.get(scope);
    }

    /**
     * Only an exact key in the locale's message map counts, with no fallback to other locales.
     */
    private boolean hasTranslation(Translator translator, String key, Locale locale) {
        Map<String, String> messages = translator.getMessages(locale);
        return messages.containsKey(key);
    }

    public void invalidateAll() {
        translatorsCache.invalidateAll();
        keysCache.invalidateAll();
    }

    @Value
    private static class TranslationKey {
        private String key;
        private Locale locale;
        private TranslatorScope scope;
    }
}
