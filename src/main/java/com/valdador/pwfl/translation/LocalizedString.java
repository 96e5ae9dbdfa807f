package com.valdador.pwfl.translation;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * A text that is translated in the current locale each time it is read.
 */
public class LocalizedString {

	private final String key;
	private final String[] alternatives;
	private final String defaultString;
	private final Translator translator;

	public LocalizedString(String key, Translator translator) {
		this(key, new String[0], null, translator);
	}

	public LocalizedString(String key, String[] alternatives, String defaultString, Translator translator) {
		this.key = key;
		this.alternatives = alternatives;
		this.defaultString = defaultString;
		this.translator = translator;
	}

	/**
	 * The translation of the key or of the first alternative that has one, else the default
	 * string, else the key itself.
	 */
	public String get() {
		String translated = translate(key);
		for (int i = 0; translated == null && i < alternatives.length; i++) {
			translated = translate(alternatives[i]);
		}
		if (translated != null) {
			return translated;
		}
		return defaultString != null ? defaultString : key;
	}

	/**
	 * Same as get(): a missing translation is optional and yields the fallback.
	 */
	public String getOptional() {
		return get();
	}

	public static String getOrEmpty(LocalizedString string) {
		return string != null ? string.get() : "";
	}

	private String translate(String code) {
		try {
			return translator.getMessage(code, LocaleContextHolder.getLocale());
		} catch (NoTranslationException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return get();
	}
}
