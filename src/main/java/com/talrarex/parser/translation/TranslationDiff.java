package com.talrarex.parser.translation;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * What a package version changes in the translations of the version before it: the keys it adds
 * or renames, with their new text, and the keys it no longer holds.
 */
public class TranslationDiff {

    private final Map<String, String> translationsToUpdate = new LinkedHashMap<>();
    private final Set<String> translationsToRemove = new HashSet<>();

    public static TranslationDiff resolveTranslationDiff(Map<String, String> translations, Map<String, String> previousTranslations) {
        TranslationDiff diff = new TranslationDiff();
        translations.forEach((key, value) -> {
            if (!previousTranslations.containsKey(key) || !Objects.equals(previousTranslations.get(key), value)) {
                diff.translationsToUpdate.put(key, value);
            }
        });
        previousTranslations.keySet().stream()
                .filter(key -> !translations.containsKey(key))
                .forEach(diff.translationsToRemove::add);
        return diff;
    }

    public Map<String, String> getTranslationsToUpdate() {
        return translationsToUpdate;
    }

    public Set<String> getTranslationsToRemove() {
        return translationsToRemove;
    }
}
