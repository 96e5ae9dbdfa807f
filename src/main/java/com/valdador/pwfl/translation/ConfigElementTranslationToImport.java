/*
 * Holds the translations of one field of one configuration element for import: the element type,
 * numeric id, field type, and one text per locale.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.Locale;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ConfigElementTranslationToImport {
    private TranslatedConfigElementType source;
    private Long id;
    private TranslatedFieldType fieldType;
    private Map<Locale, String> values;
}
