package com.valdador.pwfl.i18n.xpdl;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.springframework.stereotype.Component;

/**
 * Reads a translation file entry by entry, in file order, so that a key given again later (an
 * override) is kept beside the first.
 */
@Component
public class TranslationOverrider {

	public Multimap<String, String> toProperties(File file) throws IOException {
		Multimap<String, String> entries = ArrayListMultimap.create();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			Properties entry = new Properties();
			entry.load(new StringReader(line));
			entry.stringPropertyNames().forEach(key -> entries.put(key, entry.getProperty(key)));
		}
		return entries;
	}
}
