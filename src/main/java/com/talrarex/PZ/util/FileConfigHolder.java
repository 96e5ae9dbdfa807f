package com.talrarex.PZ.util;

import java.io.InputStream;
import java.util.Properties;

/**
 * Part of the plain stand-in of the goods-receipt (PZ) module's search, a host module that is not part of this
 * program: the default file configuration, from the settings pz.file (the file of receipts) and pz.file.key (its key
 * column) of pwfl.properties.
 */
public class FileConfigHolder {

	private static final FileConfigHolder INSTANCE = new FileConfigHolder();

	public static FileConfigHolder getInstance() {
		return INSTANCE;
	}

	public FileConfig getDefault() {
		try (InputStream in = FileConfigHolder.class.getResourceAsStream("/pwfl.properties")) {
			Properties settings = new Properties();
			settings.load(in);
			return new FileConfig(settings.getProperty("pz.file"), settings.getProperty("pz.file.key"));
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read the PZ file settings", e);
		}
	}
}
