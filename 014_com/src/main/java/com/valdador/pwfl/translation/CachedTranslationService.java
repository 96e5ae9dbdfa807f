/*
 * Translates message keys using translators grouped by scope, with two time-limited Guava caches
 * in front of the lookup. The first cache maps a scope to its translators by name. The second maps
 * a (key, locale, scope) triple to the resolved message, and its loader reads translators from the
 * first cache. Only the single-argument translate goes through the message cache. The other
 * translate and getContainingTranslator read translator messages for the current Spring locale
 * directly. invalidateAll clears both caches together.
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
import java.util.Map.Entry;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
public class CachedTranslationService implements TranslationService {

    /**
     * Entries in both caches expire 60 seconds after being written, so translator changes show up
     * within a minute even without invalidateAll.
     */
    private static final int EXPIRE_TIME_SEC = 60;

    private LoadingCache<TranslatorScope, Map<String, Translator>> translatorsCache;
    /**
     * The message cache is keyed by locale as well as key and scope, so the same key in two
     * locales gets two separate entries.
     */
    private LoadingCache<TranslationKey, String> keysCache;

    /**
     * Runs after Spring builds the bean; until then both cache fields are null and every public
     * method would fail.
     */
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
                .build(new CacheLoader<TranslationKey, String>() {
                    @Override
                    public String load(TranslationKey key) throws Exception {
                        String text = key.getKey();
                        TranslatorScope scope = key.getScope();
                        List<Translator> translators = getTranslators(scope);
                        return findMessage(text, translators);
                    }

                    // Translators are tried in the iteration order of the scope's map values, and
                    // the first one that does not throw NoTranslationException supplies the
                    // message.
                    private String findMessage(String key, List<Translator> translators) {
                        for (Translator translator : translators) {
                            try {
                                return translator.getMessage(key);
                            } catch (NoTranslationException ex) {
                                //Skip - check next translator
                            }
                        }
                        // Throwing from the loader means Guava stores nothing, so a missing key is
                        // looked up again on the next call rather than cached as absent.
                        throw new NoTranslationException(key);
                    }
                });
    }

    @Override
    public String translate(String key, TranslatorScope scope) {
        try {
            Locale currentLocale = LocaleContextHolder.getLocale();
            return keysCache.get(new TranslationKey(key, currentLocale, scope));
        } catch (Exception e) {
            // Guava wraps exceptions thrown by the loader, so the cause is inspected to turn a
            // missing translation back into a NoTranslationException for the caller. Any other
            // failure becomes a plain RuntimeException.
            if (e.getCause() instanceof NoTranslationException) {
                throw new NoTranslationException(key);
            }
            throw new RuntimeException(e);
        }
    }

    @Override
    public String translate(String text, String translatorName,
            TranslatorScope scope, String... args) {
        // Bypasses both caches. The key must be present in the named translator's messages for the
        // current locale before getMessage is called with the format arguments.
        Translator translator = Translators.get(translatorName, scope);
        if (hasTranslation(translator, text)) {
            return translator.getMessage(text, args);
        } else {
            throw new NoTranslationException(text);
        }
    }

    @Override
    public Entry<String, Translator> getContainingTranslator(String key, TranslatorScope scope) {
        try {
            Map<String, Translator> translators = getTranslatorsByName(scope);
            // Returns the first translator, in the map's iteration order, whose current-locale
            // messages contain the key.
            for (Entry<String, Translator> translatorEntry : translators.entrySet()) {
                if (hasTranslation(translatorEntry.getValue(), key)) {
                    return translatorEntry;
                }
            }
            // When no translator has the key, the result is a fixed entry named "empty" holding
            // EmptyTranslator, never null.
            return Maps.immutableEntry("empty", EmptyTranslator.INSTANCE);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private List<Translator> getTranslators(TranslatorScope scope) throws ExecutionException  {
        return Lists.newArrayList(translatorsCache.get(scope).values());
    }

    private Map<String, Translator> getTranslatorsByName(TranslatorScope scope) throws ExecutionException {
        return translatorsCache.get(scope);
    }

    private boolean hasTranslation(Translator translator, String key) {
        Locale locale = LocaleContextHolder.getLocale();
        Map<String, String> messages = translator.getMessages(locale);
        return messages.containsKey(key);
    }

    /**
     * Both caches are cleared together because cached messages were resolved from the translators
     * in the first cache.
     */
    public void invalidateAll() {
        translatorsCache.invalidateAll();
        keysCache.invalidateAll();
    }

    /**
     * Lombok generates equals and hashCode over key, locale and scope, which the message cache
     * relies on to match entries.
     */
    @AllArgsConstructor
    @Getter
    @EqualsAndHashCode
    @ToString
    private static final class TranslationKey {
        private final String key;
        private final Locale locale;
        private final TranslatorScope scope;
    }

}
