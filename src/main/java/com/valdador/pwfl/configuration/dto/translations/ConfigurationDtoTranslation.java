package com.valdador.pwfl.configuration.dto.translations;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A translation of a configuration element: its type, the key of the element, the language and the text.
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
