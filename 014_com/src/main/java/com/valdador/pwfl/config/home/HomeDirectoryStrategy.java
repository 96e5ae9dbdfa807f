/*
 * Lists the ways the home directory can be found, each pairing a userConfig flag with a function
 * that reads a path string from the servlet context. resolve turns a non-null string into a
 * normalized Path, resolving relative ones against the given root, and wraps it with the strategy
 * in a HomeDirectoryResult. A null string gives an empty result, so the next strategy is tried.
 */
package com.valdador.pwfl.config.home;

import com.valdador.pwfl.config.Environment;

import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;

import javax.servlet.ServletContext;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.commons.io.IOUtils;
import org.springframework.util.StringUtils;

/**
 * Strategies for locating the home directory, tried in declaration order.
 */
@AllArgsConstructor
public enum HomeDirectoryStrategy {

	PROPERTIES_FILE(
			true,
			context -> {
				ClassLoader classLoader = context.getClassLoader();
				InputStream stream = classLoader.getResourceAsStream("plusworkflow-home.properties");
				try {
					Properties properties = new Properties();
					properties.load(stream);
					return properties.getProperty("plusworkflow.home");
				} catch (Exception ex) {
					// Any failure while reading the resource, such as the file being absent,
					// yields null, so this strategy is skipped.
					return null;
				} finally {
					IOUtils.closeQuietly(stream);
				}
			}),

	ENVIRONMENT(
			true,
			context -> {
				return Environment.get("plusworkflow.home");
			}),

	CONFIG_PARAM(
			true,
			context -> {
				return context.getInitParameter("plusworkflow.home");
			}),

	DEFAULT(
			false,
			context -> {
				return StringUtils.cleanPath(context.getRealPath("/") + "../PlusWorkflow Home");
			}),
	;

	@Getter
	boolean userConfig;
	Function<ServletContext, String> resolve;

	Optional<HomeDirectoryResult> resolve(Path root, ServletContext context) {
		return Optional.ofNullable(resolve.apply(context))
				.map(Paths::get)
				.map(path -> path.isAbsolute() ? path : root.resolve(path))
				.map(Path::normalize)
				.map(this::resolved);
	}

	HomeDirectoryResult resolved(Path path) {
		return new HomeDirectoryResult(this, path);
	}

}
