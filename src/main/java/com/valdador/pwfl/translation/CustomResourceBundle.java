/*
 * A ResourceBundle that serves custom messages for one fixed locale. Single lookups go through the
 * SystemTranslationService's custom-messages translator. The key list comes from a
 * CustomTranslationProvider that is fetched from the Spring context on each getKeys call.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.translation.dto.CustomTranslationDto;
import com.valdador.pwfl.util.SpringContext;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomResourceBundle extends ResourceBundle {

    private static final Logger log = LoggerFactory.getLogger(CustomResourceBundle.class);

    private final String customMessagesTranslatorName = "custom-messages";
    private SystemTranslationService service;
    private Locale locale;

    public CustomResourceBundle(SystemTranslationService service, final Locale locale) {
        this.service = service;
        this.locale = locale;
    }

    @Override
    protected Object handleGetObject(String key) {
        // A missing translation returns null, which ResourceBundle.getObject treats as absent
        // here, so it then tries the parent bundle or throws MissingResourceException.
        return service.findTranslation(customMessagesTranslatorName, key, locale, null)
                .map(TranslationEntry::getValue)
                .orElse(null);
    }

    @Override
    public Enumeration<String> getKeys() {
        // The provider is looked up on every call, so the keys reflect its data at that moment.
        // Duplicate keys from it are passed through as they come.
        List<CustomTranslationDto> customTranslations = SpringContext.getBean(CustomTranslationProvider.class)
                .getCustomTranslations(locale);
        List<String> keys = customTranslations.stream()
                .map(CustomTranslationDto::getKey)
                .collect(Collectors.toList());
        return new Enumerator(keys.iterator());
    }

    /**
     * Adapts an Iterator to the Enumeration that ResourceBundle.getKeys must return. Past the end,
     * nextElement throws NoSuchElementException, as the iterator does.
     */
    public static class Enumerator implements Enumeration<String> {

        private final Iterator<String> iterator;

        public Enumerator(Iterator<String> iterator) {
            this.iterator = iterator;
        }

        @Override
        public boolean hasMoreElements() {
            return this.iterator.hasNext();
        }

        @Override
        public String nextElement() {
            return this.iterator.next();
        }
    }
}
