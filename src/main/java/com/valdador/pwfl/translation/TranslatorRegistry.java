package com.valdador.pwfl.translation;

import java.util.List;
import java.util.Map;

/**
 * Holds the registered translators of each scope.
 */
public interface TranslatorRegistry {

	TranslatorRegistration register(String name, Translator translator, TranslatorScope scope);

	Translator get(String name);

	Translator get(String name, TranslatorScope scope);

	List<Translator> getAll(TranslatorScope scope);

	Map<String, Translator> getAllByName(TranslatorScope scope);

	/**
	 * The SERVER translator that holds the messages of the class.
	 */
	Translator forClass(Class<?> clazz);
}
