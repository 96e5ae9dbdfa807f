package com.valdador.pwfl.i18n.utils;

/**
 * Gives the supported languages setting, as the system parameter holds it.
 */
public interface SupportedLanguagesProvider {

	String getSupportedLocalesParam();
}
