/*
 * Declares the system translation service: it looks up entries by source, key, locale and scope,
 * lists sources, locales and translator names, and updates, resets or invalidates entries.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.translation.dto.SystemModifiedTranslationDto;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * The operations that SystemTranslationServiceImpl offers.
 */
public interface SystemTranslationService {

	Optional<TranslationEntry> findTranslation(String source, String key, Locale locale, TranslatorScope scope);

	List<TranslationEntry> getTranslations(String source, Locale locale, TranslatorScope scope);

	List<String> getTranslationSources();

	List<String> getLocales();

	List<String> getSystemTranslatorNames(TranslatorScope scope);

	/**
	 * One locale covers every modified translation in the list.
	 */
	void updateTranslations(List<SystemModifiedTranslationDto> modifiedTranslations, Locale locale);

	void resetTranslations(List<String> sources, Locale locale);

	void invalidateKey(TranslationEntry translationEntry);
}
