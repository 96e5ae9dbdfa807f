/*
 * Manages the database settings kept in config/db.properties under the home directory, holding the
 * parsed properties and the DatabaseConfig mapped from them. read first creates that file when it
 * is absent, using the classpath defaults, overlaid by a one-time db.properties.init file if one
 * exists. It then parses the file, maps it to a DatabaseConfig and writes that config back into
 * the properties, saving only when requiresUpdate asks for it. updateConfig later applies a
 * change, refills the properties and saves, so the file follows the in-memory config.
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

@Value
@AllArgsConstructor
public class FileBasedDatabaseProperties implements DatabaseProperties {

    /**
     * These paths are relative to the home directory, except DEFAULT_CONFIG_PATH, which names a
     * classpath resource.
     */
    static final String FILE = "db.properties";
    static final String CONFIG_PATH = "config/" + FILE;
    static final String INIT_CONFIG_PATH = CONFIG_PATH + ".init";
    static final String DEFAULT_CONFIG_PATH = "config-defaults/" + FILE;

    PropertiesConfig properties;

    /**
     * Left mutable so updateConfig can replace it, while properties stays final.
     */
    @NonFinal
    DatabaseConfig databaseConfig;

    private FileBasedDatabaseProperties(PropertiesConfig properties) {
        this.properties = properties;
        databaseConfig = properties.mapInto(DatabaseConfig.class);
    }

    public void updateConfig(UnaryOperator<DatabaseConfig> update) {
        databaseConfig = update.apply(databaseConfig);
        // Filling before saving makes the written file hold the updated values.
        fillProperties();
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

        PropertiesConfig properties = PropertiesConfig.read(currentFileContent)
                .withLocation(path);
        FileBasedDatabaseProperties fileBasedDatabaseProperties = new FileBasedDatabaseProperties(properties);

        // Writing the mapped config back into the properties lets requiresUpdate compare the
        // result against the original text, so the file is rewritten only when they differ.
        fileBasedDatabaseProperties.fillProperties();

        if (properties.requiresUpdate(currentFileContent)) {
            properties.save();
        }

        // Unlike the environment source, this always returns a present result; I/O failures
        // surface unchecked through @SneakyThrows.
        return Optional.of(new DatabasePropertiesResolveResult(fileBasedDatabaseProperties, DatabaseConfigStrategy.PROPERTIES_FILE));
    }

    @SneakyThrows
    private static void initDefaultProperties(HomeDirectory homeDirectory) {
        FileBasedDatabaseProperties defaultProperties = readDefault();
        Path path = homeDirectory.path(CONFIG_PATH);
        // An existing config file is never overwritten here.
        if (!Files.exists(path)) {
            Path initConfig = homeDirectory.path(INIT_CONFIG_PATH);
            if (Files.exists(initConfig)) {
                // seed the new config with values from the init file, then remove it
                defaultProperties.properties.fill(new FileSystemResource(initConfig.toFile()));
                // The init file is consumed, so it seeds the configuration only when the config
                // file is first created.
                Files.delete(initConfig);
            }
            defaultProperties.properties.saveInto(path);
        }
    }

    @SneakyThrows
    private static FileBasedDatabaseProperties readDefault() {
        return new FileBasedDatabaseProperties(PropertiesConfig.read(new ClassPathResource(DEFAULT_CONFIG_PATH)));
    }
}
