/*
 * Checks that translations added for several locales are kept per language, and that reading one
 * package back filters out another package's keys and leaves out a requested language that has
 * none. The Spring context is built from the translation overrider, the service and a fixed
 * language provider, and I18Nxpdl is pointed at a JUnit temporary directory before the context
 * starts.
 */
package com.valdador.pwfl.xpdl.translation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.valdador.pwfl.i18n.utils.SupportedLanguagesProvider;
import com.valdador.pwfl.i18n.xpdl.TranslationOverrider;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.xpdl.XpdlTranslationService;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The translations of a package are written to the files of the supported languages, read back
 * by package, and seen by I18Nxpdl.
 */
class XpdlTranslationServiceTest {

	@Configuration
	@Import({ SpringContext.class, TranslationOverrider.class, XpdlTranslationServiceImpl.class })
	static class Context {
		@Bean
		SupportedLanguagesProvider supportedLanguagesProvider() {
			// The provider gives the supported language codes as one comma-separated string.
			return () -> "pl,en";
		}
	}

	@Test
	void aPackagesTranslationsAreStoredPerLanguageAndReadBackByPackage(@TempDir Path bundles) throws Exception {
		I18Nxpdl.initialize(bundles.toString());
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Context.class)) {
			XpdlTranslationServiceImpl service = (XpdlTranslationServiceImpl) context.getBean(XpdlTranslationService.class);
			// Keys are a package's XpdlKey key plus ".name"; the second package is there to show
			// it is filtered out on read.
			String ours = XpdlKey.forPackage("urlopy").getKey() + ".name";
			String other = XpdlKey.forPackage("faktury").getKey() + ".name";
			service.addTranslations(Map.of(new Locale("pl"), Map.of(ours, "Urlopy", other, "Faktury"),
					Locale.ENGLISH, Map.of(ours, "Holidays")));

			Map<Locale, Map<String, String>> read = service.getTranslations("urlopy", List.of(new Locale("pl"), Locale.ENGLISH, Locale.GERMAN));
			assertEquals(Map.of(ours, "Urlopy"), read.get(new Locale("pl")));
			assertEquals(Map.of(ours, "Holidays"), read.get(Locale.ENGLISH));
			// German was requested but has no translations, so only Polish and English come back.
			assertEquals(2, read.size());
			// The other package's Polish value is still found through I18Nxpdl, so the package
			// filter applies to reading, not to what was stored.
			assertEquals("Faktury", new I18Nxpdl(new Locale("pl")).getString(other));
		}
	}
}
