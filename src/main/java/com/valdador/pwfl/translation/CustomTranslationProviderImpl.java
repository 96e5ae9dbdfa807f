/*
 * Loads the translation entries of a locale through the DAO in a read-only Spring transaction and
 * copies each entry's id, key, value and locale into a CustomTranslationDto, keeping the DAO's
 * order.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.translation.dto.CustomTranslationDto;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads the custom translations of a locale from the stored translation entries.
 */
@Service
public class CustomTranslationProviderImpl implements CustomTranslationProvider {

	@Autowired
	private TranslationEntryDao dao;

	@Override
	@Transactional(readOnly = true)
	public List<CustomTranslationDto> getCustomTranslations(Locale locale) {
		// No entries for the locale give an empty list.
		return dao.findCustomTranslationsForLocale(locale).stream()
				.map(entry -> new CustomTranslationDto(entry.getId(), entry.getKey(), entry.getValue(), entry.getLocale()))
				.collect(Collectors.toList());
	}
}
