package com.valdador.pwfl.config.database;

import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.config.properties.PropertiesConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.UnaryOperator;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;
import lombok.Value;
import lombok.experimental.NonFinal;
import lombok.val;

import org.apache.commons.io.FileUtils;
import org.springframework.core.io.ClassPathResource;

/**
 * Object representing db.properties configuration file.
 */
@Value
@AllArgsConstructor
public class DatabaseProperties {

    /**
     * Name of config file with database settings.
     */
    static final String FILE = "db.properties";

    /**
     * Path to config file.
     */
    static final String CONFIG_PATH = "config/" + FILE;

    /**
     * Path to config file with default values.
     */
    static final String DEFAULT_CONFIG_PATH = "config-defaults/" + FILE;

    /**
     * Underlying PropertiesConfig instance.
     */
    PropertiesConfig properties;

    /**
     * Created DatabaseConfig based on current {@link #properties}.
     */
    @NonFinal
    DatabaseConfig config;

    /**
     * Creates DatabaseProperties with config mapped from given properties.
     * @param properties underlying PropertiesConfig instance.
     */
    public DatabaseProperties(PropertiesConfig properties) {
        this.properties = properties;
        // The config is mapped only here, so later changes to the properties are not seen by
        // config until fill copies config back into them.
        this.config = properties.mapInto(DatabaseConfig.class);
    }

    /**
     * Updates config with given update function.
     * Properties file is also updated.
     * @param update configuration update function.
     */
    public void updateConfig(UnaryOperator<DatabaseConfig> update) {
        // Order matters: the new config is written into the properties before saving, otherwise
        // save would write the old values.
        this.config = update.apply(this.config);
        this.properties.fill(this.config);
        this.properties.save();
    }

    /**
     * Fills {@link #properties} with values from {@link #config}.
     */
    public void fillProperties() {
        // Only copies values into memory; nothing is written to disk.
        this.properties.fill(this.config);
    }

    /**
     * @return DatabaseProperties with default configuration.
     */
    @SneakyThrows
    public static DatabaseProperties readDefault() {

        // Defaults come from the classpath, never from the home directory.
        return new DatabaseProperties(PropertiesConfig.read(new ClassPathResource(DEFAULT_CONFIG_PATH)));
    }

    /**
     * Reads configuration from file in Plus Workflow Home directory.
     * @param homeDirectory Plus Workflow Home directory from which file will be read.
     * @return DatabaseProperties read from file in Plus Workflow Home directory.
     */
    @SneakyThrows
    public static DatabaseProperties read(HomeDirectory homeDirectory) {

        final Path path = homeDirectory.path(CONFIG_PATH);
        // The raw text is kept so it can be compared with the properties after they are filled
        // from the mapped config.
        final String currentFileContent = FileUtils.readFileToString(path.toFile(), StandardCharsets.UTF_8);

        val properties = PropertiesConfig.read(currentFileContent).withLocation(path);
        val configuration = new DatabaseProperties(properties);
        // Filling may change the content compared with the file text, which requiresUpdate then
        // detects.
        configuration.fillProperties();

        // The file is rewritten only when its content differs, so an up-to-date file is left
        // untouched.
        if (properties.requiresUpdate(currentFileContent)) {
            properties.save();
        }

        return configuration;
    }

    /**
     * Initialize configuration in given Plus Workflow Home directory with default values.
     * If config file already exists it stays untouched.
     * @param homeDirectory Plus Workflow Home directory in which configuration should be initialized.
     */
    @SneakyThrows
    public static void init(HomeDirectory homeDirectory) {

        final Path path = homeDirectory.path(CONFIG_PATH);

        // An existing file is never overwritten, even if it is empty.
        if (!Files.exists(path)) {
            readDefault().getProperties().saveInto(path);
        }
    }
}
