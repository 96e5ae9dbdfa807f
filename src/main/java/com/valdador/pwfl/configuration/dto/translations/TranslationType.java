package com.valdador.pwfl.configuration.dto.translations;

/**
 * The kinds of configuration elements whose names are translated, each with the message key of its label.
 */
public enum TranslationType {
    SYSTEM,
    CONFIG_ELEMENT;

    public String getTranslationKey() {
        return "translation.type." + name().toLowerCase();
    }
}
