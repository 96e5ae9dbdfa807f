/*
 * Same import holder as the id-based one, but it names the configuration element with a string key
 * instead of a numeric id.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.Locale;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ConfigElementTranslationToImportJson {
    private TranslatedConfigElementType source;
    private String key;
    private TranslatedFieldType fieldType;
    private Map<Locale, String> values;
}
