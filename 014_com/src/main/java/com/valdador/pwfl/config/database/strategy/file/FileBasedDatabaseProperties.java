/*
 * Loads the database settings from config/db.properties under the home directory, and creates that
 * file first when it is missing. read seeds the file from the bundled classpath defaults, merged
 * with a one-shot db.properties.init file if one is present. It then parses the file, maps it into
 * a DatabaseConfig and writes the mapped values back into the same PropertiesConfig. The
 * PropertiesConfig and the DatabaseConfig are kept in step: updateConfig replaces the config,
 * refills the properties and saves them to the file.
 */
package com.valdador.pwfl.config.database.strategy.file;

import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.config.database.DatabaseProperties;
import com.valdador.pwfl.config.database.DatabasePropertiesResolveResult;
import com.valdador.pwfl.config.database.strategy.DatabaseConfigStrategy;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.config.properties.PropertiesConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.UnaryOperator;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;
import lombok.Value;
import lombok.experimental.NonFinal;

import org.apache.commons.io.FileUtils;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;

/**
 * Database properties stored in the home directory file, initialized from bundled defaults.
 */
@Value
@AllArgsConstructor
public class FileBasedDatabaseProperties implements DatabaseProperties {

	final static String FILE = "db.properties";
	final static String CONFIG_PATH = "config/db.properties";
	final static String INIT_CONFIG_PATH = "config/db.properties.init";
	final static String DEFAULT_CONFIG_PATH = "config-defaults/db.properties";

	private PropertiesConfig properties;
	/**
	 * Not final because updateConfig replaces it with the operator's result.
	 */
	@NonFinal
	private DatabaseConfig databaseConfig;

	private FileBasedDatabaseProperties(PropertiesConfig properties) {
		this.properties = properties;
		this.databaseConfig = properties.mapInto(DatabaseConfig.class);
	}

	public void updateConfig(UnaryOperator<DatabaseConfig> update) {
		databaseConfig = update.apply(databaseConfig);
		// Filling must happen before save, or the file would keep the previous values.
		properties.fill(databaseConfig);
		properties.save();
	}

	private void fillProperties() {
		properties.fill(databaseConfig);
	}

	@SneakyThrows
	public static Optional<DatabasePropertiesResolveResult> read(HomeDirectory homeDirectory) {
		initDefaultProperties(homeDirectory);
		
		Path path = homeDirectory.path(CONFIG_PATH);
		String currentFileContent = FileUtils.readFileToString(path.toFile(), StandardCharsets.UTF_8);
		// withLocation records the file path that the later save() calls write to.
		PropertiesConfig properties = PropertiesConfig.read(currentFileContent).withLocation(path);
		
		FileBasedDatabaseProperties fileBasedDatabaseProperties = new FileBasedDatabaseProperties(properties);
		// Writing the mapped config back lets requiresUpdate compare the result with the text just
		// read, so the file is rewritten only when it reports a difference.
		fileBasedDatabaseProperties.fillProperties();
		if (properties.requiresUpdate(currentFileContent)) {
			properties.save();
		}
		
		return Optional.of(new DatabasePropertiesResolveResult(
				fileBasedDatabaseProperties,
				DatabaseConfigStrategy.PROPERTIES_FILE
				));
	}

	/**
	 * Creates the config file from defaults (merged with an optional init file) if it does not exist yet.
	 */
	@SneakyThrows
	private static void initDefaultProperties(HomeDirectory homeDirectory) {
		// Defaults are read from the classpath on every call, even when the config file already
		// exists.
		FileBasedDatabaseProperties defaultProperties = readDefault();
		
		Path path = homeDirectory.path(CONFIG_PATH);
		if (!Files.exists(path)) {
			Path initConfig = homeDirectory.path(INIT_CONFIG_PATH);
			if (Files.exists(initConfig)) {
				defaultProperties.properties.fill(new FileSystemResource(initConfig.toFile()));
				// The init file is deleted once it is merged, so its values are applied at most
				// once.
				Files.delete(initConfig);
			}
			
			defaultProperties.properties.saveInto(path);
		}
	}
	
	@SneakyThrows
	private static FileBasedDatabaseProperties readDefault() {
		return new FileBasedDatabaseProperties(
				PropertiesConfig.read(new ClassPathResource(DEFAULT_CONFIG_PATH))
		);
	}

}
