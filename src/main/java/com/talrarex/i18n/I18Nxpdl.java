package com.talrarex.i18n;

import com.valdador.pwfl.config.home.HomeDirectory;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * The translations of the process packages' names (packages, processes, activities, variables),
 * keyed as XpdlKey builds them. Each language has a file xpdl_LANG.properties (UTF-8) in the
 * bundle directory: ${plusworkflow.home}/bundles/xpdls unless initialize names another. A key
 * without a translation stands as it is.
 */
public class I18Nxpdl {

	private static final Logger log = LoggerFactory.getLogger(I18Nxpdl.class);

	private static volatile String bundlePath;

	private static final Map<String, Properties> BUNDLES = new ConcurrentHashMap<>();

	private final Properties bundle;

	public I18Nxpdl(Locale locale) {
		bundle = BUNDLES.computeIfAbsent(locale.getLanguage(), I18Nxpdl::load);
	}

	/**
	 * The locale of the current thread.
	 */
	public I18Nxpdl() {
		this(LocaleContextHolder.getLocale());
	}

	/**
	 * The locale of the request, or of the current thread where there is no request.
	 */
	public I18Nxpdl(HttpServletRequest request) {
		this(request != null ? request.getLocale() : LocaleContextHolder.getLocale());
	}

	/**
	 * Reads the translations from the directory from now on.
	 */
	public static void initialize(String path) {
		bundlePath = path;
		BUNDLES.clear();
	}

	/**
	 * Drops what was read, so that the next use reads the files again.
	 */
	public static void reload() {
		BUNDLES.clear();
	}

	/**
	 * The file that holds the translations of the locale's language.
	 */
	public static File getBundleFile(Locale locale) {
		String directory = bundlePath != null ? bundlePath
				: Paths.get(System.getProperty(HomeDirectory.HOME_DIRECTORY, "."), "bundles", "xpdls").toString();
		return new File(directory, "xpdl_" + locale.getLanguage() + ".properties");
	}

	private static Properties load(String language) {
		Properties properties = new Properties();
		File file = getBundleFile(new Locale(language));
		if (file.exists()) {
			try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
				properties.load(reader);
			} catch (IOException e) {
				log.error("Cannot read the process translations " + file, e);
			}
		}
		return properties;
	}

	public String getString(String key) {
		return getStringWithDefault(key, key);
	}

	/**
	 * The key's translation, else the fallback key's (which stands as it is without one).
	 */
	public String getString(String key, String fallbackKey) {
		return getStringWithDefault(key, getString(fallbackKey));
	}

	public String getStringWithDefault(String key, String defaultValue) {
		return key == null ? defaultValue : bundle.getProperty(key, defaultValue);
	}
}
