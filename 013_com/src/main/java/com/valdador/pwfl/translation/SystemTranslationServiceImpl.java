/*
 * Keeps an in-memory map of every stored translation entry, keyed by source, language, key and
 * scope, and answers lookups from it alone. The map is rebuilt at startup, 30 seconds after each
 * previous rebuild ends, and after every edit or reset. Listing, editing and resetting work on the
 * DAO inside a transaction. Edits are split by modification type and applied as updates, then
 * deletes, then adds, and each value is cleaned against Jsoup's basic safelist before it is
 * stored.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.translation.dto.SystemModifiedTranslationDto;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import lombok.Value;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SystemTranslationServiceImpl implements SystemTranslationService {

    private static final Logger log = LoggerFactory.getLogger(SystemTranslationServiceImpl.class);

    @Autowired
    private TranslationEntryDao dao;
    @Autowired
    private TranslatorRegistry translatorRegistry;
    @Autowired
    private TransactionWrapper transactionWrapper;
    private final String customMessagesTranslatorName = "custom-messages";

    /**
     * The rebuild creates a complete new map and then swaps the reference, so readers see either
     * the old map or the new one and never a half-filled map.
     */
    private volatile ConcurrentMap<Key, TranslationEntry> translationCache = new ConcurrentHashMap<>();

    @PostConstruct
    private void init() {
        // Loads the map once so that findTranslation has data before the first scheduled run.
        refreshTranslationCache();
    }

    @Override
    @Scheduled(fixedDelay = 30000)
    public void refreshTranslationCache() {
        try {
            // toConcurrentMap with no merge function throws IllegalStateException when two entries
            // share all four key fields.
            translationCache = transactionWrapper.doInHibernateTransaction(session -> dao.getAll().stream()
                    .collect(Collectors.toConcurrentMap(Key::new, Function.identity())));
        } catch (Exception e) {
            // On any failure, including duplicate keys, the previous map stays in use until a
            // later refresh succeeds.
            log.warn("Failed to refresh translation cache", e);
        }
    }

    @Override
    public Optional<TranslationEntry> findTranslation(String source, String key, Locale locale, TranslatorScope scope) {
        // Only the language part of the locale is used, so en-US and en both become "en". This
        // matches how addSystemTranslations stores the locale.
        Key cacheKey = new Key(source, locale.getLanguage(), key, scope);
        // Returns an empty Optional when nothing matches and never queries the database.
        return Optional.ofNullable(translationCache.get(cacheKey));
    }

    @Override
    @Transactional
    public List<TranslationEntry> getTranslations(String source, Locale locale, TranslatorScope scope) {
        return dao.findTranslations(source, locale, scope);
    }

    @Override
    @Transactional
    public List<String> getTranslationSources() {
        // Names registered in several scopes appear once. The source equal to the literal below
        // sorts first and the rest sort alphabetically, so ["b", "a", literal] becomes [literal,
        // "a", "b"].
        return Arrays.stream(TranslatorScope.values())
                .flatMap(scope -> getSystemTranslatorNames(scope).stream())
                .distinct()
                .sorted((str1, str2) -> {
                    if (str1.equals("plusworkflow")) {
                        return -1;
                    }
                    if (str2.equals("plusworkflow")) {
                        return 1;
                    }
                    return str1.compareTo(str2);
                })
                .collect(Collectors.toList());
    }

    @Override
    @Transactional
    public List<String> getLocales() {
        // The property is a semicolon-separated list that is upper-cased, so "pl;en" yields ["PL",
        // "EN"].
        return Arrays
                .stream(SystemProperties.getString("SupportedLanguages").split(";"))
                .map(String::toUpperCase)
                .collect(Collectors.toList());
    }

    @Override
    public List<String> getSystemTranslatorNames(TranslatorScope scope) {
        // The custom-messages translator registered at startup is left out whatever its letter
        // case.
        return translatorRegistry.getAllByName(scope).keySet()
                .stream()
                .filter(name -> !name.equalsIgnoreCase(customMessagesTranslatorName))
                .collect(Collectors.toList());
    }

    @Override
    @Transactional
    public void updateTranslations(List<SystemModifiedTranslationDto> modifiedTranslations, Locale locale) {
        // Entries whose modification type is not UPDATE, DELETE or ADD fall into none of the three
        // lists and are ignored.
        List<SystemModifiedTranslationDto> translationsToUpdate = modifiedTranslations
                .stream()
                .filter(modifiedTranslationDto -> modifiedTranslationDto.getModificationType()
                        .equals(TranslationModificationType.UPDATE))
                .collect(Collectors.toList());
        List<SystemModifiedTranslationDto> translationsToDelete = modifiedTranslations
                .stream()
                .filter(modifiedTranslationDto -> modifiedTranslationDto.getModificationType()
                        .equals(TranslationModificationType.DELETE))
                .collect(Collectors.toList());
        List<SystemModifiedTranslationDto> translationsToAdd = modifiedTranslations
                .stream()
                .filter(modifiedTranslationDto -> modifiedTranslationDto.getModificationType()
                        .equals(TranslationModificationType.ADD))
                .collect(Collectors.toList());

        // An exception in any step stops every later step, so a bad update also prevents the
        // deletes and adds in the same call.
        updateSystemTranslations(translationsToUpdate);
        deleteSystemTranslations(translationsToDelete);
        addSystemTranslations(translationsToAdd, locale);
    }

    @Override
    @Transactional
    public void resetTranslations(List<String> sources, Locale locale) {
        // An empty sources list resets every entry for the locale, and a non-empty list limits the
        // reset to those sources.
        List<TranslationEntry> modifiedTranslationsToDelete = dao.findSystemTranslationsForLocale(locale);

        if (!sources.isEmpty()) {
            modifiedTranslationsToDelete = modifiedTranslationsToDelete.stream()
                    .filter(translationEntry -> sources.contains(translationEntry.getSource()))
                    .collect(Collectors.toList());
        }

        for (TranslationEntry translationToDelete : modifiedTranslationsToDelete) {
            dao.delete(translationToDelete);
        }
        // Without this refresh, lookups would keep returning the deleted entries until the next
        // scheduled run.
        refreshTranslationCache();
    }

    private void updateSystemTranslations(List<SystemModifiedTranslationDto> translationsToUpdate) {
        translationsToUpdate
                .forEach(updatedTranslation -> {
                    // An unknown id raises IllegalArgumentException with a localized message
                    // before any validation runs.
                    TranslationEntry existingTranslation = dao.get(updatedTranslation.getId());
                    if (existingTranslation == null) {
                        throw new IllegalArgumentException(MessageHelper
                                .getMessage("Tlumaczenie_systemowe_nie_istnieje", updatedTranslation.getId()));
                    }
                    validateTranslation(updatedTranslation);

                    // The empty base URI and disabled pretty-printing keep the allowed markup as
                    // written, without extra line breaks.
                    existingTranslation.setValue(Jsoup.clean(updatedTranslation.getValue(),
                            "",
                            Safelist.basic(),
                            new Document.OutputSettings().prettyPrint(false)));
                    dao.merge(existingTranslation);
                });
        refreshTranslationCache();
    }

    private void deleteSystemTranslations(List<SystemModifiedTranslationDto> translationsToDelete) {
        translationsToDelete
                .forEach(translationToDelete -> {
                    // Deletion needs only an existing id, and the DTO's other fields are not
                    // validated.
                    TranslationEntry existingTranslation = dao.get(translationToDelete.getId());
                    if (existingTranslation == null) {
                        throw new IllegalArgumentException(MessageHelper
                                .getMessage("Tlumaczenie_systemowe_nie_istnieje", translationToDelete.getId()));
                    }
                    dao.delete(existingTranslation);
                });
        refreshTranslationCache();
    }

    private void addSystemTranslations(List<SystemModifiedTranslationDto> translationsToAdd, Locale locale) {
        translationsToAdd
                .forEach(translationToAdd -> {
                    validateTranslation(translationToAdd);
                    // The locale is stored as the language code only, which is the form
                    // findTranslation looks up.
                    TranslationEntry newTranslation = TranslationEntry.builder()
                            .source(translationToAdd.getSource())
                            .locale(locale.getLanguage())
                            .key(translationToAdd.getKey())
                            .value(Jsoup.clean(translationToAdd.getValue(),
                                    "",
                                    Safelist.basic(),
                                    new Document.OutputSettings().prettyPrint(false)))
                            .scope(translationToAdd.getScope())
                            .build();

                    dao.save(newTranslation);
                });
        refreshTranslationCache();
    }

    private void validateTranslation(SystemModifiedTranslationDto translation) {
        // Source and key must contain non-whitespace text. Value checks follow.
        if (StringUtils.isBlank(translation.getSource()) || StringUtils.isBlank(translation.getKey())) {
            throw new ServiceException(MessageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste"));
        }

        if (StringUtils.isBlank(translation.getValue())) {
            throw new ServiceException(MessageHelper.getMessage("Tlumaczenie_nie_moze_byc_puste"));
        }

        // The length is measured on the raw input before cleaning, so a 1025-character value is
        // rejected even if cleaning would shorten it.
        if (translation.getValue().length() > 1024) {
            throw new ServiceException(MessageHelper.getMessage("Tlumaczenie_musi_byc_krotsze_niz",
                    1024));
        }
    }

    @Value
    @AllArgsConstructor
    private class Key {
        private String source;
        private String locale;
        private String key;
        private TranslatorScope scope;

        /**
         * Used through Key::new when the cache is rebuilt from DAO entries.
         */
        Key(TranslationEntry translationEntry) {
            source = translationEntry.getSource();
            locale = translationEntry.getLocale();
            key = translationEntry.getKey();
            scope = translationEntry.getScope();
        }
    }
}
