package com.valdador.pwfl.translation;

import java.util.Map;

/**
 * Static access to the translator registry, for code that is not a Spring bean.
 */
public final class Translators {

	/**
	 * The name of the product's own translator.
	 */
	public static final String SYSTEM_TRANSLATOR = "plusworkflow";

	private static TranslatorRegistry registry;

	private Translators() {
	}

	public static void setupTranslatorRegistry(TranslatorRegistry translatorRegistry) {
		registry = translatorRegistry;
	}

	public static Translator get(Class<?> clazz) {
		return registry().forClass(clazz);
	}

	public static Translator get(String name, TranslatorScope scope) {
		return registry().get(name, scope);
	}

	public static Map<String, Translator> getAllByName(TranslatorScope scope) {
		return registry().getAllByName(scope);
	}

	public static Translator getSystemTranslator(TranslatorScope scope) {
		return registry().get(SYSTEM_TRANSLATOR, scope);
	}

	private static TranslatorRegistry registry() {
		if (registry == null) {
			throw new IllegalStateException("Translator registry is not set up yet");
		}
		return registry;
	}
}
