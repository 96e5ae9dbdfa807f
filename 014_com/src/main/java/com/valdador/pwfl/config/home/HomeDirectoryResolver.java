/*
 * Finds the home directory at startup by trying each HomeDirectoryStrategy in declaration order
 * against the servlet context and keeping the first that yields a path, which it then logs.
 * Relative paths are resolved against the context's real root. If no strategy yields a path, an
 * IllegalStateException is thrown.
 */
package com.valdador.pwfl.config.home;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.stream.Stream;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HomeDirectoryResolver {

	private static final Logger log = LoggerFactory.getLogger(HomeDirectoryResolver.class);
	
	public static HomeDirectoryResult resolve(ServletContext servletContext) {
		Path root = Paths.get(servletContext.getRealPath("."));
		return Stream.of(HomeDirectoryStrategy.values())
				.map(strategy -> strategy.resolve(root, servletContext))
				.filter(Optional::isPresent)
				.map(Optional::get)
				.findFirst()
				.map(result -> {
					log.info("Resolved home directory to [{}] using {} strategy", result.getPath(), result.getStrategy());
					return result;
				})
				.orElseThrow(IllegalStateException::new);
	}
	
	private HomeDirectoryResolver() {}
	
}
