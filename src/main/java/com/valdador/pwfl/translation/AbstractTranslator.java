/*
 * Resolves a message through the subclass's resolveMessage and, on NoTranslationException, retries
 * the same key, locale and arguments in the parent. A chain of parents is walked this way until
 * one answers, or the last one, having no parent, rethrows.
 */
package com.valdador.pwfl.translation;

import java.util.Locale;

/**
 * Base translator: a key that this translator misses is looked up in its parent.
 */
public abstract class AbstractTranslator implements Translator {

	private Translator parent;

	public void setParent(Translator parent) {
		this.parent = parent;
	}

	@Override
	public String getMessage(String key, Locale locale, Object... args) throws NoTranslationException {
		try {
			return resolveMessage(key, locale, args);
		} catch (NoTranslationException e) {
			if (parent == null) {
				throw e;
			}
			return parent.getMessage(key, locale, args);
		}
	}

	protected abstract String resolveMessage(String key, Locale locale, Object... args) throws NoTranslationException;

	@Override
	public LocalizedString getLocalizedString(String key, String[] alternatives, String defaultString) {
		return new LocalizedString(key, alternatives, defaultString, this);
	}

	@Override
	public boolean translates(Class<?> clazz) {
		// Claims no class by itself; the answer comes from the parent chain and is false at its
		// end.
		return parent != null && parent.translates(clazz);
	}

	protected Translator getParent() {
		return parent;
	}
}
