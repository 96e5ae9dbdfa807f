/*
 * Reads messages from properties bundles through a private ReloadableResourceBundleMessageSource
 * subclass that the setters configure. resolveMessage maps NoSuchMessageException to
 * NoTranslationException so that AbstractTranslator tries the parent, and getMessages copies the
 * locale's merged properties into a new map. translates is true for classes of the set class
 * loader or packages, and otherwise asks the parent.
 */
package com.valdador.pwfl.translation;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.context.NoSuchMessageException;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.core.io.ResourceLoader;

/**
 * Translator over properties bundles (basename + _locale + .properties), which translates the
 * classes of its packages or of its class loader.
 */
public class PropertiesTranslator extends AbstractTranslator {

	private final Bundles bundles = new Bundles();
	private final List<String> translatedPackages = new CopyOnWriteArrayList<>();
	private ClassLoader translatedClassLoader;

	public PropertiesTranslator() {
		// When no file exists for the requested locale, Spring would otherwise use the system
		// locale's files; with this off, it falls back to the basename's default file.
		bundles.setFallbackToSystemLocale(false);
	}

	public void setBasenames(String... basenames) {
		bundles.setBasenames(basenames);
	}

	public void setDefaultEncoding(String encoding) {
		bundles.setDefaultEncoding(encoding);
	}

	public void setResourceLoader(ResourceLoader resourceLoader) {
		bundles.setResourceLoader(resourceLoader);
	}

	public void setTranslatedClassLoader(ClassLoader classLoader) {
		this.translatedClassLoader = classLoader;
	}

	public void addTranslatedPackage(String packageName) {
		translatedPackages.add(packageName);
	}

	@Override
	public Map<String, String> getMessages(Locale locale) {
		Map<String, String> messages = new HashMap<>();
		Properties properties = bundles.mergedProperties(locale);
		if (properties != null) {
			for (String key : properties.stringPropertyNames()) {
				messages.put(key, properties.getProperty(key));
			}
		}
		return messages;
	}

	@Override
	protected String resolveMessage(String key, Locale locale, Object... args) throws NoTranslationException {
		try {
			return bundles.getMessage(key, args, locale);
		} catch (NoSuchMessageException e) {
			throw new NoTranslationException(key, locale);
		}
	}

	@Override
	public boolean translates(Class<?> clazz) {
		// Identity comparison: only classes loaded by this exact loader match, not those of its
		// parent or child loaders.
		if (translatedClassLoader != null && clazz.getClassLoader() == translatedClassLoader) {
			return true;
		}
		String className = clazz.getName();
		for (String packageName : translatedPackages) {
			// The dot keeps a package com.a from matching com.ab.X; com.a.X and com.a.b.Y do
			// match.
			if (className.startsWith(packageName + ".")) {
				return true;
			}
		}
		return super.translates(clazz);
	}

	/**
	 * Opens the merged properties of a locale to getMessages.
	 */
	private static class Bundles extends ReloadableResourceBundleMessageSource {
		Properties mergedProperties(Locale locale) {
			// getMergedProperties is protected in Spring's class, hence this subclass; it merges
			// all basenames' files for the locale.
			return getMergedProperties(locale).getProperties();
		}
	}
}
