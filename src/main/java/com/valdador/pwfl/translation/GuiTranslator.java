/*
 * A named, scoped translator with no messages of its own: every lookup fails in resolveMessage and
 * so falls through to the parent, and getMessages returns the parent's map, or an empty one
 * without a parent.
 */
package com.valdador.pwfl.translation;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * A named translator of one scope, which hands every lookup to its parent.
 */
public class GuiTranslator extends AbstractTranslator {

	private final String name;
	private final TranslatorScope scope;

	public GuiTranslator(String name, TranslatorScope scope) {
		this.name = name;
		this.scope = scope;
	}

	public String getName() {
		return name;
	}

	public TranslatorScope getScope() {
		return scope;
	}

	@Override
	public Map<String, String> getMessages(Locale locale) {
		return getParent() != null ? getParent().getMessages(locale) : Collections.emptyMap();
	}

	@Override
	protected String resolveMessage(String key, Locale locale, Object... args) throws NoTranslationException {
		throw new NoTranslationException(key, locale);
	}
}
