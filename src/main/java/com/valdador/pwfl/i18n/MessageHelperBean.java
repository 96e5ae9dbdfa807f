package com.valdador.pwfl.i18n;

import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

/**
 * Looks up the program's messages in the root context's message source, in the locale of the
 * current request unless one is given. A key without a message comes back as the key itself.
 */
@Component
public class MessageHelperBean implements MessageSourceAware {

	private MessageSource messageSource;

	@Override
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	public String getMessage(String key, Object... args) {
		return getMessage(key, LocaleContextHolder.getLocale(), args);
	}

	public String getMessage(String key, Locale locale) {
		return getMessage(key, locale, (Object[]) null);
	}

	public String getMessage(String key, Locale locale, Object... args) {
		return messageSource.getMessage(key, args, key, locale);
	}

	/**
	 * The message for the key, or the key itself, unformatted, where no message has it.
	 */
	public String getOptionalMessage(String key) {
		return messageSource.getMessage(key, null, key, LocaleContextHolder.getLocale());
	}
}
