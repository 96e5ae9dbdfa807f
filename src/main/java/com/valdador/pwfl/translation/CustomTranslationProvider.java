package com.valdador.pwfl.translation;

import com.valdador.pwfl.translation.dto.CustomTranslationDto;

import java.util.List;
import java.util.Locale;

/**
 * Gives the custom translations (source custom-messages) of a locale.
 */
public interface CustomTranslationProvider {

	List<CustomTranslationDto> getCustomTranslations(Locale locale);
}
