package com.valdador.pwfl.translation;

import java.util.Locale;
import java.util.Map;

/**
 * Looks up the messages of one named bundle.
 */
public interface Translator {

	/**
	 * Returns the message for key, formatted with args.
	 *
	 * @throws NoTranslationException when no message is found
	 */
	String getMessage(String key, Locale locale, Object... args) throws NoTranslationException;

	/**
	 * Returns every message this translator knows for the locale, by key.
	 */
	Map<String, String> getMessages(Locale locale);

	/**
	 * Returns a string translated when it is read: key first, then each alternative, then the
	 * default.
	 */
	LocalizedString getLocalizedString(String key, String[] alternatives, String defaultString);

	/**
	 * Tells whether this translator holds the messages of the given class.
	 */
	boolean translates(Class<?> clazz);
}
