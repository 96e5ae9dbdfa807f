package com.valdador.pwfl.util;

import java.text.Collator;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Compares texts as the language of the current thread orders them (Polish letters in their
 * place, not after z).
 */
public class CollatorInstance {

	public static Collator get() {
		return Collator.getInstance(LocaleContextHolder.getLocale());
	}
}
