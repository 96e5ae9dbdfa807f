/*
 * Feeds the translators into Spring's message resolution, where AbstractMessageSource calls
 * resolveCode for each code and locale.
 */
package com.valdador.pwfl.translation.support;

import com.valdador.pwfl.translation.NoTranslationException;
import com.valdador.pwfl.translation.Translator;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;

import org.springframework.context.support.AbstractMessageSource;

/**
 * Message source that asks each translator in turn; the first that knows the code answers.
 */
public class TranslatorDelegatingMessageSource extends AbstractMessageSource {

    /**
     * The list order sets which translator takes precedence.
     */
    private final List<Translator> translators;

    public TranslatorDelegatingMessageSource(List<Translator> translators) {
        this.translators = translators;
    }

    @Override
    protected MessageFormat resolveCode(String code, Locale locale) {
        for (Translator translator : translators) {
            try {
                // No args are passed here, because AbstractMessageSource applies them later
                // through the returned MessageFormat.
                return createMessageFormat(translator.getMessage(code, locale), locale);
            } catch (NoTranslationException e) {
                // next translator
            }
        }
        // Null marks the code as unresolved and lets AbstractMessageSource try its parent source
        // or default message.
        return null;
    }
}
