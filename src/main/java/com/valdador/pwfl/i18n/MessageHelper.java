/*
 * Static helpers for code outside Spring. Each call looks MessageHelperBean up in the Spring
 * context anew and keeps no reference to it. Each passes its arguments unchanged to the bean's
 * overload with the same parameters.
 */
package com.valdador.pwfl.i18n;

import com.valdador.pwfl.util.SpringContext;

import java.util.Locale;

/**
 * Static access to {@link MessageHelperBean} for code that Spring does not create.
 */
public class MessageHelper {

	private static MessageHelperBean bean() {
		return SpringContext.getBean(MessageHelperBean.class);
	}

	public static String getMessage(String key, Object... args) {
		return bean().getMessage(key, args);
	}

	public static String getMessage(String key, Locale locale) {
		return bean().getMessage(key, locale);
	}

	public static String getMessage(String key, Locale locale, Object... args) {
		return bean().getMessage(key, locale, args);
	}

	public static String getOptionalMessage(String key) {
		return bean().getOptionalMessage(key);
	}
}
