/*
 * Serves per-locale translation strings limited to one package's keys, and passes new translations
 * on to TranslationUtils. getTranslations picks the supported translation files whose locale was
 * requested, getForFile keeps only keys under the package's key prefix, and getTranslationsForFile
 * reads a file through the injected TranslationOverrider into a flat map. The class is registered
 * as the Spring service xpdlTranslationService.
 */
package com.valdador.pwfl.xpdl.translation;

import com.google.common.collect.Multimap;
import com.talrarex.parser.wrapper.XpdlKey;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.i18n.xpdl.TranslationOverrider;
import com.valdador.pwfl.i18n.xpdl.TranslationUtils;
import com.valdador.pwfl.xpdl.XpdlTranslationService;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("xpdlTranslationService")
@Provides(XpdlTranslationService.class)
public class XpdlTranslationServiceImpl implements XpdlTranslationService {

    private static final Logger log = LoggerFactory.getLogger(XpdlTranslationServiceImpl.class);

    @Autowired
    private TranslationOverrider translationOverrider;

    public void addTranslations( Map<Locale, Map<String, String>> translations ) throws Exception {
        TranslationUtils.updateTranslation( true, translations );
    }

    @Override
    public Map<Locale, Map<String, String>> getTranslations(String packageId, List<Locale> locales) {

       // A requested locale with no supported file is left out of the result; toMap cannot hit
       // duplicate keys because the source entries come from a map.
       return  TranslationUtils.getSupportedTranslationsFiles().entrySet().stream()
                .filter(localeFileEntry -> locales.contains(localeFileEntry.getKey()))
                .collect(Collectors.toMap(
                        (entry) -> entry.getKey(),
                        (entry) -> getForFile(entry.getValue(), packageId)));
    }

    /**
     * Lets the IOException from reading the file escape the mapping lambda in getTranslations
     * without a checked declaration.
     */
    @SneakyThrows
    private Map<String, String> getForFile(File file, String packageId){
        // Each key is kept only if it starts with the key XpdlKey builds for this package id.
        final String patternForPackage = XpdlKey.forPackage(packageId).getKey();
        return getTranslationsForFile(file)
                .entrySet()
                .stream()
                .filter( entry -> entry.getKey().startsWith(patternForPackage))
                .collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue()));

    }

    private Map<String, String> getTranslationsForFile(File file) throws IOException {
        if (file.exists()) {
            // The Multimap may hold several values for one key; the merge function keeps the later
            // one, so values a then b for a key leave b.
            final Multimap<String, String> translations = translationOverrider.toProperties(file);
            return translations.entries().stream()
                    .collect(Collectors.toMap(
                            entry -> entry.getKey(), entry -> entry.getValue(), (val1, val2) -> val2));
        }
        // A missing file yields an empty map, so its locale maps to nothing instead of failing.
        return new HashMap<>();
    }
}
