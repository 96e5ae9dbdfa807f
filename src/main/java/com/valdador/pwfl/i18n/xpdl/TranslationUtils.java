package com.valdador.pwfl.i18n.xpdl;

import com.talrarex.i18n.I18Nxpdl;
import com.valdador.pwfl.i18n.utils.SupportedLanguagesProvider;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * The files of the process packages' translations (see I18Nxpdl), one a supported language.
 */
public class TranslationUtils {

	/**
	 * The translation file of each language that the SupportedLanguages setting names, whether it
	 * exists yet or not.
	 */
	public static Map<Locale, File> getSupportedTranslationsFiles() {
		Map<Locale, File> files = new LinkedHashMap<>();
		Arrays.stream(SpringContext.getBean(SupportedLanguagesProvider.class).getSupportedLocalesParam().split("[;,]"))
				.map(String::trim)
				.filter(language -> !language.isEmpty())
				.map(Locale::new)
				.forEach(locale -> files.put(locale, I18Nxpdl.getBundleFile(locale)));
		return files;
	}

	/**
	 * Writes the translations into the file of each locale's language; a key already there keeps
	 * its text unless overwrite is set.
	 */
	public static void updateTranslation(boolean overwrite, Map<Locale, Map<String, String>> translations) throws IOException {
		for (Map.Entry<Locale, Map<String, String>> entry : translations.entrySet()) {
			File file = I18Nxpdl.getBundleFile(entry.getKey());
			Properties properties = new Properties();
			if (file.exists()) {
				try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
					properties.load(reader);
				}
			}
			entry.getValue().forEach((key, value) -> {
				if (overwrite || !properties.containsKey(key)) {
					properties.setProperty(key, value);
				}
			});
			file.getParentFile().mkdirs();
			try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
				properties.store(writer, null);
			}
		}
		I18Nxpdl.reload();
	}
}
