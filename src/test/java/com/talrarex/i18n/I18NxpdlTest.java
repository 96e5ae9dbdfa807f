/*
 * Writes a Polish bundle into a temporary directory, points I18Nxpdl at that directory, and checks
 * three lookups. The pl_PL locale is resolved by its language, an unknown key comes back
 * unchanged, and a locale with no bundle gives the supplied default.
 */
package com.talrarex.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The process packages' translations, read per language from the bundle directory.
 */
class I18NxpdlTest {

	@Test
	void translatesByTheLanguageOfTheLocaleAndKeepsUnknownKeys(@TempDir Path bundles) throws Exception {
		// The non-ASCII letter is written as UTF-8 bytes, so the exact match below shows that the
		// bundle is read in that encoding.
		Files.write(bundles.resolve("xpdl_pl.properties"), "pkg.proc.name=Wniosek urlopowy \u017c\n".getBytes(StandardCharsets.UTF_8));
		I18Nxpdl.initialize(bundles.toString());

		assertEquals("Wniosek urlopowy \u017c", new I18Nxpdl(new Locale("pl", "PL")).getString("pkg.proc.name"));
		assertEquals("pkg.other", new I18Nxpdl(new Locale("pl")).getString("pkg.other"));
		assertEquals("fallback", new I18Nxpdl(Locale.ENGLISH).getStringWithDefault("pkg.proc.name", "fallback"));
	}
}
