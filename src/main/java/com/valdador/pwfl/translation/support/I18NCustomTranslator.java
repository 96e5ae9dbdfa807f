/*
 * Serves translations from an I18NCustom bundle for a locale: getMessages copies every key of the
 * bundle into a map, and resolveMessage looks up one key and fills its placeholders with
 * MessageFormat. A new I18NCustom is built on every call, so nothing is cached between calls.
 */
package com.valdador.pwfl.translation.support;

import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.translation.AbstractTranslator;
import com.valdador.pwfl.translation.NoTranslationException;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class I18NCustomTranslator extends AbstractTranslator {

    private static final Logger log = LoggerFactory.getLogger(I18NCustomTranslator.class);

    @Override
    public Map<String, String> getMessages(Locale locale) {
    	I18NCustom i18n = new I18NCustom(locale);
        ResourceBundle bundle = i18n.getBundle();
        // A locale without a bundle gives an empty, mutable map rather than null.
        if(i18n.getBundle() != null) {
            Set<String> messageKeys = bundle.keySet();
            // Sized to the key count so the map need not grow while it is filled.
            Map<String, String> messages = new HashMap<String, String>(messageKeys.size());
            
            for (String messageKey : messageKeys) {
                messages.put(messageKey, i18n.getStringSilent(messageKey));
            }
            
            return messages;
        } else {
        	return new HashMap<String, String>();
        }
    }
    
    protected String resolveMessage(String key, Locale locale, Object... args) throws NoTranslationException {
    	I18NCustom i18n = new I18NCustom(locale);
    	try {
    		String translated = i18n.tryGetString(key);
    		// Placeholders are filled from args; a pattern "Items: {0}" with args {5} gives
    		// "Items: 5".
    		return MessageFormat.format(translated, args);
    	} catch (MissingResourceException e) {
    		// A missing key becomes NoTranslationException, which tells the caller no translation
    		// exists for this locale.
    		throw new NoTranslationException(key, locale);
		} catch (IllegalArgumentException e) {
			// MessageFormat throws IllegalArgumentException for a malformed pattern; the key
			// itself is then returned instead of failing.
			log.error(e.getMessage(), e);
			return key;
		}
    }
    
}
