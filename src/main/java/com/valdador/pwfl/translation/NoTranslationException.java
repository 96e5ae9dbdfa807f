package com.valdador.pwfl.translation;

import java.util.Locale;

/**
 * Thrown when a translator holds no message for a key.
 */
public class NoTranslationException extends RuntimeException {

	public NoTranslationException(String key) {
		super("No translation for key: " + key);
	}

	public NoTranslationException(String key, Locale locale) {
		super("No translation for key: " + key + ", locale: " + locale);
	}
}
