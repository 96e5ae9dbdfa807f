/*
 * An immutable record pairing a translator with the name and scope it was registered under;
 * RegisteredTranslators creates one on each add.
 */
package com.valdador.pwfl.translation;

/**
 * A translator as registered: its name and scope.
 */
class RegisteredTranslator {

	private final String name;
	private final Translator translator;
	private final TranslatorScope scope;

	RegisteredTranslator(String name, Translator translator, TranslatorScope scope) {
		this.name = name;
		this.translator = translator;
		this.scope = scope;
	}

	String getName() {
		return name;
	}

	Translator getTranslator() {
		return translator;
	}

	TranslatorScope getScope() {
		return scope;
	}
}
