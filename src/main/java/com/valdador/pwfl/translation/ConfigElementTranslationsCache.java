/*
 * Keeps the translated text of configuration element fields in an in-memory cache. Entries are
 * keyed by language, element type, entity id and field type. A miss is filled from the supplier
 * the caller passes in, and the result is stored. invalidateTranslations removes every entry of
 * one element, and invalidateAll clears the cache.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.InMemoryCacheConfig;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.Locale;
import java.util.function.Supplier;

import javax.annotation.PostConstruct;

import lombok.Value;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigElementTranslationsCache {

    @Autowired
    private CacheFactory cacheFactory;
    private PlusWorkflowCache<ConfigElementTranslationsCacheKey, String> translationCache;

    @PostConstruct
    private void init() {
        InMemoryCacheConfig<ConfigElementTranslationsCacheKey, String> cacheConfig = InMemoryCacheConfig.<ConfigElementTranslationsCacheKey, String>builder()
                .build();
        translationCache = cacheFactory.createInMemoryCache(SystemCacheId.CONFIG_ELEMENT_TRANSLATIONS_CACHE, cacheConfig);
    }

    public String getTranslation(Locale locale, TranslatedConfigElementType elementType, long entityId, TranslatedFieldType fieldType, Supplier<String> translationsFromBaseSupplier) {
        // Only the language part of the locale goes into the key, so en_US and en_GB share one
        // entry.
        ConfigElementTranslationsCacheKey cacheKey = new ConfigElementTranslationsCacheKey(locale.getLanguage(), elementType, entityId, fieldType);
        String translation = translationCache.getIfPresent(cacheKey);
        // The check and the put are separate steps, so two threads that miss at the same time both
        // call the supplier and the later put wins.
        if (translation == null) {
            translation = translationsFromBaseSupplier.get();
            translationCache.put(cacheKey, translation);
        }
        return translation;
    }

    public void invalidateAll() {
        translationCache.invalidateAll();
    }

    public void invalidateTranslations(TranslatedConfigElementType elementType, long entityId) {
        // Scans the live key set and matches on element type and id alone, so every language and
        // field type of that element is dropped.
        translationCache.asMap().keySet().stream()
                .filter(key -> key.getElementType() == elementType && key.getEntityId() == entityId)
                .forEach(key -> translationCache.invalidate(key));
    }

    /**
     * Equality over all four fields makes this a value key for the cache.
     */
    @Value
    private class ConfigElementTranslationsCacheKey {

        private String locale;
        private TranslatedConfigElementType elementType;
        private long entityId;
        private TranslatedFieldType fieldType;
    }
}
