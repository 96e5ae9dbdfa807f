package com.valdador.pwfl.translation.configElements;

/**
 * The field of a configuration element that a translation holds.
 */
public enum TranslatedFieldType {
	NAME, DESCRIPTION, ABBREVIATION, SUBJECT
}
