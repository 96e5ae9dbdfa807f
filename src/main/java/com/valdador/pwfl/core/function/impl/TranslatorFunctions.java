/*
 * Translates text through the CachedTranslationService Spring bean, always in the SERVER scope,
 * with overloads that name a translator and pass arguments. Every path falls back to returning the
 * input text: empty input, an empty translator name, a missing translation or any other exception.
 * Each of the failures is logged.
 */
package com.valdador.pwfl.core.function.impl;

import com.valdador.pwfl.core.function.annotation.Function;
import com.valdador.pwfl.core.function.annotation.Functions;
import com.valdador.pwfl.core.function.annotation.FunctionsScript;
import com.valdador.pwfl.translation.CachedTranslationService;
import com.valdador.pwfl.translation.NoTranslationException;
import com.valdador.pwfl.translation.TranslatorScope;
import com.valdador.pwfl.util.SpringContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@Functions
@FunctionsScript("/functions/translator.js")
public class TranslatorFunctions {

	private static final Logger log = Logger.getLogger(TranslatorFunctions.class);
	private static final TranslatorScope TRANSLATOR_FUNCTIONS_SCOPE = TranslatorScope.SERVER;

	public CachedTranslationService getService() {
		// The bean is looked up from the Spring context on every call rather than held in a field.
		return SpringContext.getBean(CachedTranslationService.class);
	}

	@Function
	public String translate(String text) {
		try {
			if (StringUtils.isEmpty(text)) {
				return text;
			}
			CachedTranslationService service = getService();
			return service.translate(text, TRANSLATOR_FUNCTIONS_SCOPE);
		} catch (NoTranslationException e) {
			// A missing translation logs only its message, while other exceptions below also log
			// the stack trace.
			log.error(e.getMessage());
			return text;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return text;
		}
	}

	@Function
	public String translate(String text, String translatorName) {
		// Delegates with an empty args array.
		return translate(text, new String[] {}, translatorName);
	}

	@Function
	public String translate(String text, String[] args, String translatorName) {
		try {
			if (StringUtils.isEmpty(text)) {
				return text;
			}
			// This is checked after the text, so empty text is returned without a log entry.
			if (StringUtils.isEmpty(translatorName)) {
				log.error("Translator is empty");
				return text;
			}
			CachedTranslationService service = getService();
			return service.translate(text, translatorName, TRANSLATOR_FUNCTIONS_SCOPE, args);
		} catch (NoTranslationException e) {
			log.error(e.getMessage());
			return text;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return text;
		}
	}

}
