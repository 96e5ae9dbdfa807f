package com.valdador.pwfl.translation;

/**
 * A translator's registration, which can be undone.
 */
public interface TranslatorRegistration {

	void unregister();
}
