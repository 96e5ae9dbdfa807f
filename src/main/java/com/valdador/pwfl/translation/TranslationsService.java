/*
 * Exposes the translation types that are available.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.configuration.dto.translations.TranslationType;

import java.util.List;

public interface TranslationsService {

	List<TranslationType> getTranslationTypes();
}
