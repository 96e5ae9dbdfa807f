/*
 * A translator with no messages of its own: resolveMessage always throws, so getMessage answers
 * only through a parent, and getMessages is always empty.
 */
package com.valdador.pwfl.translation;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * Translator that knows no message; returned where no translator is registered.
 */
public final class EmptyTranslator extends AbstractTranslator {

	/**
	 * One shared instance, so a parent set on it applies to every user.
	 */
	public static final EmptyTranslator INSTANCE = new EmptyTranslator();

	private EmptyTranslator() {
	}

	@Override
	public Map<String, String> getMessages(Locale locale) {
		return Collections.emptyMap();
	}

	@Override
	protected String resolveMessage(String key, Locale locale, Object... args) {
		throw new NoTranslationException(key, locale);
	}
}
