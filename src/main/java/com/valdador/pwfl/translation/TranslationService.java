/*
 * A lookup contract that translates a key within a scope, optionally with a locale, a default
 * message and arguments. getContainingTranslator returns the name and translator that hold a given
 * key.
 */
package com.valdador.pwfl.translation;

import java.util.Locale;
import java.util.Map;

public interface TranslationService {

	String translate(String key, TranslatorScope scope);

	String translate(String key, TranslatorScope scope, Locale locale);

	String translate(String key, String defaultMessage, TranslatorScope scope, String... args);

	String translate(String key, String defaultMessage, TranslatorScope scope, Locale locale, String... args);
	
	Map.Entry<String, Translator> getContainingTranslator(String key, TranslatorScope scope, Locale locale);

}
