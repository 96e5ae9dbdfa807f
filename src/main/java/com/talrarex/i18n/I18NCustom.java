package com.talrarex.i18n;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * The customer's own names (document classes, indexes, positions, views) translated from the
 * "custom" message bundle of a locale. A name without a translation stands as it is.
 */
public class I18NCustom {

	private static final Logger log = LoggerFactory.getLogger(I18NCustom.class);

	private static final String BUNDLE_NAME = "custom";

	private final ResourceBundle bundle;

	public I18NCustom(Locale locale) {
		ResourceBundle found = null;
		try {
			found = ResourceBundle.getBundle(BUNDLE_NAME, locale);
		} catch (MissingResourceException e) {
			log.warn("No custom messages for locale {}", locale);
		}
		bundle = found;
	}

	/**
	 * The locale of the request, or of the current thread where there is no request.
	 */
	public I18NCustom(HttpServletRequest request) {
		this(request != null ? request.getLocale() : LocaleContextHolder.getLocale());
	}

	public ResourceBundle getBundle() {
		return bundle;
	}

	/**
	 * The translation of the key; throws MissingResourceException where there is none.
	 */
	public String tryGetString(String key) {
		if (bundle == null || key == null) {
			throw new MissingResourceException("No custom message", BUNDLE_NAME, key);
		}
		return bundle.getString(key);
	}

	public String getStringOrDefault(String key, String defaultValue) {
		try {
			return tryGetString(key);
		} catch (MissingResourceException e) {
			return defaultValue;
		}
	}

	/**
	 * The translation of the key, or the key itself, with a note in the log.
	 */
	public String getString(String key) {
		try {
			return tryGetString(key);
		} catch (MissingResourceException e) {
			log.debug("No custom message for key {}", key);
			return key;
		}
	}

	/**
	 * The translation of the key, or the key itself.
	 */
	public String getStringSilent(String key) {
		return getStringOrDefault(key, key);
	}
}
