/*
 * Keeps a scope's registrations in a CopyOnWriteArrayList, so a lookup iterates a snapshot while
 * others add or remove. Lookups scan the whole list and keep the last match, so a later
 * registration shadows an earlier one with the same name or class.
 */
package com.valdador.pwfl.translation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The translators of one scope, in order of registration.
 */
class RegisteredTranslators {

	private final TranslatorScope scope;
	private final List<RegisteredTranslator> translators = new CopyOnWriteArrayList<>();

	RegisteredTranslators(TranslatorScope scope) {
		this.scope = scope;
	}

	/**
	 * The scope argument is stored on the entry as given and is not checked against this
	 * collection's scope.
	 */
	RegisteredTranslator add(String name, Translator translator, TranslatorScope scope) {
		RegisteredTranslator registered = new RegisteredTranslator(name, translator, scope);
		translators.add(registered);
		return registered;
	}

	List<RegisteredTranslator> getAll() {
		// A copy, so callers cannot change the registry through it.
		return new ArrayList<>(translators);
	}

	/**
	 * The latest translator registered under the name, or null.
	 */
	RegisteredTranslator get(String name) {
		RegisteredTranslator found = null;
		for (RegisteredTranslator translator : translators) {
			if (translator.getName().equals(name)) {
				found = translator;
			}
		}
		return found;
	}

	/**
	 * The latest translator that translates the class, or null.
	 */
	RegisteredTranslator forClass(Class<?> clazz) {
		RegisteredTranslator found = null;
		for (RegisteredTranslator translator : translators) {
			if (translator.getTranslator().translates(clazz)) {
				found = translator;
			}
		}
		return found;
	}

	void remove(RegisteredTranslator translator) {
		// RegisteredTranslator does not override equals, so only the exact instance that add
		// returned is removed.
		translators.remove(translator);
	}

	TranslatorScope getScope() {
		return scope;
	}
}
