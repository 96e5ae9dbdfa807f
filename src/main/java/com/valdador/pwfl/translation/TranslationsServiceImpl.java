/*
 * Returns every TranslationType constant as a list. The list follows declaration order and is
 * built fresh on each call.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.configuration.dto.translations.TranslationType;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class TranslationsServiceImpl implements TranslationsService {

	@Override
	public List<TranslationType> getTranslationTypes() {
		return Arrays.stream(TranslationType.values()).collect(Collectors.toList());
	}

}
