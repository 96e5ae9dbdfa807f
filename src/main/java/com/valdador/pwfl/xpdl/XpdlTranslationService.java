package com.valdador.pwfl.xpdl;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The translations of a process package's names, by locale.
 */
public interface XpdlTranslationService {

	/**
	 * The translations of the package's keys in each of the locales that has a translation file.
	 */
	Map<Locale, Map<String, String>> getTranslations(String packageId, List<Locale> locales);
}
