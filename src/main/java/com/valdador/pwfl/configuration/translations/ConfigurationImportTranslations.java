/*
 * Imports system translations from transfer elements in one transaction. For each element of type
 * SYSTEM, it picks the scope, parses the texts and sorts each key into add or update. It stores
 * that batch for the element's language and then records the element in the audit. Elements of any
 * other type are logged and skipped.
 */
package com.valdador.pwfl.configuration.translations;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.translations.ConfigurationDtoTranslation;
import com.valdador.pwfl.configuration.dto.translations.TranslationType;
import com.valdador.pwfl.translation.SystemTranslationService;
import com.valdador.pwfl.translation.TranslationEntry;
import com.valdador.pwfl.translation.TranslationModificationType;
import com.valdador.pwfl.translation.TranslatorScope;
import com.valdador.pwfl.translation.dto.SystemModifiedTranslationDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Imports the system's modified translations: each element names a translator (its key) and a
 * language, and holds that translator's texts as a JSON object of key to text. A stored
 * translation of a key is replaced, the others are added.
 */
@Component
public class ConfigurationImportTranslations {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationImportTranslations.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Autowired
    private SystemTranslationService systemTranslationService;

    /**
     * JsonProcessingException is checked, and Spring rolls back only on unchecked exceptions
     * unless told otherwise. Without rollbackFor, the batches of earlier elements would be
     * committed when a later value fails to parse.
     */
    @Transactional(rollbackFor = JsonProcessingException.class)
    public void importConfiguration(List<ConfigurationDtoTranslation> translationsDto, ConfigurationTransferAudit importAudit) throws JsonProcessingException {
        for (ConfigurationDtoTranslation dto : translationsDto) {
            // The check compares with the enum constant's name, so the type must be exactly
            // "SYSTEM". A null type is skipped as well.
            if (!TranslationType.SYSTEM.name().equals(dto.getType())) {
                log.warn("[CONFIG TRANSFER] Translations of type {} ({}) are not imported", dto.getType(), dto.getKey());
                continue;
            }
            // forLanguageTag does not reject an ill-formed tag. It keeps only the well-formed
            // leading part, which can leave an empty locale.
            Locale locale = Locale.forLanguageTag(dto.getLanguage());
            // A key among the browser translator names takes BROWSER scope. Any other key,
            // including one that is not known, takes SERVER scope. The name list is fetched again
            // for each element.
            TranslatorScope scope = systemTranslationService.getSystemTranslatorNames(TranslatorScope.BROWSER).contains(dto.getKey())
                    ? TranslatorScope.BROWSER : TranslatorScope.SERVER;
            // The value must be a JSON object of strings, such as {"save":"Zapisz"}. Anything else
            // throws and rolls back the whole import.
            Map<String, String> texts = MAPPER.readValue(dto.getValue(), new TypeReference<Map<String, String>>() {
            });
            List<SystemModifiedTranslationDto> modified = new ArrayList<>();
            texts.forEach((key, text) -> {
                // One lookup per text key decides the change. A stored entry gives UPDATE with its
                // id; no entry gives ADD with a null id.
                Optional<TranslationEntry> stored = systemTranslationService.findTranslation(dto.getKey(), key, locale, scope);
                modified.add(new SystemModifiedTranslationDto(
                        stored.isPresent() ? TranslationModificationType.UPDATE : TranslationModificationType.ADD,
                        stored.map(TranslationEntry::getId).orElse(null), key, text, dto.getKey(), scope));
            });
            // One call per element covers all its texts in that locale. An empty JSON object sends
            // an empty list.
            systemTranslationService.updateTranslations(modified, locale);
            // Recorded only after the texts are stored, as "key (language)", e.g. "messages (pl)".
            importAudit.addElement(ConfigurationTransferAudit.ElementType.TRANSLATIONS, dto.getKey() + " (" + dto.getLanguage() + ")");
        }
    }
}
