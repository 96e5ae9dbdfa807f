/*
 * Serves translation bundles over HTTP as key-to-message maps, found by bundle name and translator
 * scope in the translator registry. The cached endpoints let a lang parameter override the request
 * locale and then run the same lookup. One endpoint finds which translator contains a given key.
 */
package com.valdador.pwfl.translation;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "translation/bundle")
public class TranslationController {

    @Autowired
    private TranslatorRegistry translatorRegistry;

    @Autowired
    private TranslationService translationService;

    @RequestMapping("{bundle}")
    @ResponseBody
    public Map<String, String> getTranslationBundle(@PathVariable String bundle,
                                                    @RequestParam(defaultValue = "BROWSER") String scope,
                                                    Locale locale) {

        // Scope defaults to BROWSER; a name that is not a TranslatorScope constant makes valueOf
        // throw IllegalArgumentException.
        TranslatorScope translatorScope = TranslatorScope.valueOf(scope);
        Translator translator = translatorRegistry.get(bundle, translatorScope);

        // The locale argument is resolved by Spring from the request.
        return translator.getMessages(locale);
    }

    @RequestMapping("cached/{bundle}")
    @ResponseBody
    public Map<String, String> getTranslationCachedBundle(@PathVariable String bundle,
                                                          @RequestParam(required = false) String lang,
                                                          @RequestParam(defaultValue = "BROWSER") String scope,
                                                          Locale locale) {

        // A non-empty lang takes precedence over the request locale.
        Locale requestLocale = resolveLocale(lang, locale);
        return getTranslationBundle(bundle, scope, requestLocale);
    }

    @RequestMapping("cached/containing")
    @ResponseBody
    public NamedTranslatorDto getContainingTranslator(@RequestParam(required = false) String lang,
                                                      @RequestParam String key,
                                                      @RequestParam(defaultValue = "BROWSER") String scope,
                                                      Locale locale) {
        Locale requestLocale = resolveLocale(lang, locale);
        TranslatorScope translatorScope = TranslatorScope.valueOf(scope);

        // The service picks the translator holding the key; its name and full message map for the
        // locale are returned together.
        final Map.Entry<String, Translator> translatorEntry = translationService.getContainingTranslator(key,
                translatorScope, requestLocale);
        String name = translatorEntry.getKey();
        Translator translator = translatorEntry.getValue();

        return new NamedTranslatorDto(name, translator.getMessages(requestLocale));
    }

    private Locale resolveLocale(String lang, Locale locale) {
        if (StringUtils.isNotEmpty(lang)) {
            // Builds a language-only locale, e.g. lang "de" -> new Locale("de"), with no country.
            return new Locale(lang);
        } else {
            return locale;
        }
    }
}
