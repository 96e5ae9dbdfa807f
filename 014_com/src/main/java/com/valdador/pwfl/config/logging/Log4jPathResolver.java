/*
 * Looks for a log4j.xml file in the home directory's config folder. File names are trimmed and
 * lowercased before the comparison, so LOG4J.xml also matches. The first match in listing order is
 * returned, and an absent folder or no match gives an empty result.
 */
package com.valdador.pwfl.config.logging;

import com.valdador.pwfl.config.home.HomeDirectory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Log4jPathResolver {

	private static final Logger log = LoggerFactory.getLogger(Log4jPathResolver.class);

	private static final String FILE = "log4j.xml";
	private static final String CONFIG_PATH = "config";
	
	static Optional<Path> resolve(HomeDirectory homeDirectory) {
		Path homePath = homeDirectory.path(CONFIG_PATH);
		if (Files.exists(homePath)) {
			File[] files = homePath.toFile().listFiles();
			return Stream.of(files)
					.filter(file -> file.getName().trim().toLowerCase().equals(FILE))
					.map(File::toPath)
					.peek(path -> log.debug("Found log4j file [{}]", path.toString()))
					.findFirst();
		}
		return Optional.empty();
	}

	private Log4jPathResolver() {
	}

}
