package com.valdador.pwfl.configuration.dto.translations;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Translations in one language: their type, the key (for SYSTEM, the translator's name) and the
 * value (for SYSTEM, the translator's texts as a JSON object of key to text).
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoTranslation extends ConfigurationDtoConfigObject {

    private String type;
    private String key;
    private String language;
    private String value;
}
