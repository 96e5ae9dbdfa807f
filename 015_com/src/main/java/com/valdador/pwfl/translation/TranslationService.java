package com.valdador.pwfl.translation;

import java.util.Map;

/**
 * Looks up translated messages per TranslatorScope. In CachedTranslationService a missing message
 * makes translate throw NoTranslationException, while getContainingTranslator returns an
 * EmptyTranslator entry.
 */
public interface TranslationService {

	/**
	 * Translates given message.
	 * 
	 * @param message
	 *            message to translate
	 * @param scope
	 *            scope in which translation is done
	 * @return translated message.
	 */
	public String translate(String message, TranslatorScope scope);

	/**
	 * Translates given message using given translator.
	 * 
	 * @param message
	 *            message to translate
	 * @param translatorName
	 *            registered translator name
	 * @param scope
	 *            scope in which translation is done
	 * @param args
	 *            arguments in translated message
	 * @return translated message.
	 */
	public String translate(String message, String translatorName, TranslatorScope scope, String... args);

	/**
	 * Returns <code>Translator</code> that contains given message.
	 * 
	 * @return name and <code>Translator</code> or <code>EmptyTranslator</code> if
	 *         nothing was found.
	 */
	public Map.Entry<String, Translator> getContainingTranslator(String message, TranslatorScope scope);
}
