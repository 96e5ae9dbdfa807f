/*
 * Looks messages up in the bundled resources through the superclass first, and falls back to the
 * server-scope system translator. In both methods, a server-scope "plusworkflow" translation from
 * SystemTranslationService then overrides the result. A code unknown to both the bundle and the
 * translator gives null, even if an override exists for it.
 */
package com.valdador.pwfl.i18n;

import com.valdador.pwfl.translation.NoTranslationException;
import com.valdador.pwfl.translation.SystemTranslationService;
import com.valdador.pwfl.translation.TranslationEntry;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.TranslatorScope;
import com.valdador.pwfl.translation.Translators;

import java.text.MessageFormat;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;

public class PWReloadableReosurceBundleMessageSource extends BaseReloadableResourceBundleMessageSource {
	@Autowired
	private SystemTranslationService systemTranslationsService;

	protected MessageFormat resolveCode(String code, Locale locale) {
		MessageFormat resolvedMessageFormat = super.resolveCode(code, locale);
		if (resolvedMessageFormat == null) {
			String resolvedMessage = resolveFromSystemTranslator(code, locale);
			if (resolvedMessage == null) {
				return null;
			}

			// The translator's text is wrapped with the locale so that arguments are formatted for
			// that locale.
			resolvedMessageFormat = new MessageFormat(resolvedMessage, locale);
		}

		// An override replaces whatever was found. For example, a bundle value "Save" with an
		// override "Store" resolves to "Store".
		return systemTranslationsService.findTranslation("plusworkflow", code, locale, TranslatorScope.SERVER)
				.map(entry -> new MessageFormat(entry.getValue(), locale))
				.orElse(resolvedMessageFormat);
	}

	protected String resolveCodeWithoutArguments(String code, Locale locale) {
		String resolvedMessage = super.resolveCodeWithoutArguments(code, locale);

		if (resolvedMessage == null) {
			resolvedMessage = resolveFromSystemTranslator(code, locale);
		}

		if (resolvedMessage == null) {
			return null;
		}

		return systemTranslationsService
				.findTranslation("plusworkflow", code, locale, TranslatorScope.SERVER)
				.map(TranslationEntry::getValue)
				.orElse(resolvedMessage);
	}

	private String resolveFromSystemTranslator(String code, Locale locale) {
		try {
			final Translator systemTranslator = Translators.getSystemTranslator(TranslatorScope.SERVER);
			return systemTranslator.getMessage(code, locale);
		} catch (NoTranslationException e) {
			// A missing translation becomes null, so callers treat the code as unresolved.
			return null;
		}
	}
}
