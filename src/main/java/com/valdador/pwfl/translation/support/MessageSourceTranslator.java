/*
 * Adapts a Spring MessageSource to the translator contract: each lookup passes the key, arguments
 * and locale straight to the source, and a NoSuchMessageException is turned into
 * NoTranslationException.
 */
package com.valdador.pwfl.translation.support;

import com.valdador.pwfl.translation.AbstractTranslator;
import com.valdador.pwfl.translation.NoTranslationException;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;
import org.springframework.util.Assert;

public class MessageSourceTranslator extends AbstractTranslator {

    private final MessageSource messageSource;

    public MessageSourceTranslator(MessageSource messageSource) {
        // A null source is rejected at construction with IllegalArgumentException.
        Assert.notNull(messageSource, "[Assertion failed] - this argument is required; it must not be null");
        this.messageSource = messageSource;
    }

    /**
     * A MessageSource offers no way to list its keys, so this returns an immutable empty map for
     * every locale.
     */
    @Override
    public Map<String, String> getMessages(Locale locale) {
        return Collections.emptyMap();
    }

    protected String resolveMessage(String key, Locale locale, Object... args) throws NoTranslationException {
        try {
            return messageSource.getMessage(key, args, locale);
        } catch (NoSuchMessageException e) {
            throw new NoTranslationException(key, locale);
        }
    }
}
