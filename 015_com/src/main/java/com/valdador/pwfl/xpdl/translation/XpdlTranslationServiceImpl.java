/*
 * Reads and writes package translations kept in per-locale files. addTranslations passes the
 * locale maps to TranslationUtils.updateTranslation. getTranslations picks the supported files for
 * the requested locales and narrows each file's entries to keys that start with the package's
 * XpdlKey prefix. TranslationOverrider parses each file into a multimap, and when a key repeats
 * the later value is kept.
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

	@Override
	public void addTranslations(Map<Locale, Map<String, String>> i18nTranslations) throws Exception {
		TranslationUtils.updateTranslation(true, false, i18nTranslations);
	}

	/**
	 * A requested locale with no supported file is left out of the result, and one whose file does
	 * not exist maps to an empty map.
	 */
	public Map<Locale, Map<String, String>> getTranslations(String packageId, List<Locale> locales) {
		return TranslationUtils.getSupportedTranslationsFiles().entrySet().stream()
				.filter(localeFileEntry -> locales.contains(localeFileEntry.getKey()))
				.collect(Collectors.toMap(Map.Entry::getKey, entry -> getForFile(entry.getValue(), packageId)));
	}

	/**
	 * SneakyThrows lets an IOException from reading the file escape unchecked, which is what
	 * allows this method to be called inside the stream lambda above.
	 */
	@SneakyThrows
	private Map<String, String> getForFile(File file, String packageId) {
		String patternForPackage = XpdlKey.forPackage(packageId).getKey();
		// Entries are kept by a plain startsWith test on the key against the package prefix.
		return getTranslationsForFile(file).entrySet().stream()
                .filter(entry -> entry.getKey().startsWith(patternForPackage))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

    private Map<String, String> getTranslationsForFile(File file) throws IOException {
        if (file.exists()) {
            Multimap<String, String> translations = translationOverrider.loadPropertiesMap(file);
            return translations.entries().stream()
                    .collect(
                            Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (val1, val2) -> val2)
                    );
        } else {
            return new HashMap<String, String>();
        }
	}

}
