/*
 * Contract for the updated translations, by key, of one package id and version.
 */
package com.valdador.pwfl.i18n.xpdl;

import java.util.Map;

public interface TranslationProvider {

	Map<String, String> getUpdatedTranslations(String packageId, String packageVersion);
}
