package com.talrarex.i18n;

import com.valdador.pwfl.i18n.MessageHelper;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * The program's messages in one locale, for the legacy code: a key without a message stands
 * as it is.
 */
public class I18N
{
	private final Locale locale;

	public I18N(Locale locale)
	{
		this.locale = locale;
	}

	/**
	 * The locale of the current thread.
	 */
	public I18N()
	{
		this(LocaleContextHolder.getLocale());
	}

	/**
	 * The locale of the request, or of the current thread where there is no request.
	 */
	public I18N(HttpServletRequest request)
	{
		this(request != null ? request.getLocale() : LocaleContextHolder.getLocale());
	}

	public String getString(String key)
	{
		return MessageHelper.getMessage(key, locale);
	}

	/**
	 * The messages of this locale as a bundle (a key without a message stands as it is).
	 */
	public ResourceBundle getBundle()
	{
		return new ResourceBundle()
		{
			@Override
			protected Object handleGetObject(String key)
			{
				return getString(key);
			}

			@Override
			public Enumeration<String> getKeys()
			{
				return Collections.emptyEnumeration();
			}

			@Override
			public Locale getLocale()
			{
				return locale;
			}
		};
	}
}
