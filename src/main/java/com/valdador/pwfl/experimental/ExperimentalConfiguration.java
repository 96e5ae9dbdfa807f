/*
 * Loads feature flags from config/experimental.properties, under the directory named by the
 * plusworkflow.home system property, and keeps one shared Experimental in a static field.
 * initialize must run before the Spring bean method or getExperimentalInstance. Both hand out that
 * same instance and throw NullPointerException while it is unset.
 */
package com.valdador.pwfl.experimental;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Properties;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ExperimentalConfiguration {

    private static final Logger log = LoggerFactory.getLogger(ExperimentalConfiguration.class);

    private static final String HOME_DIRECTORY = "plusworkflow.home";
    private static final String EXPERIMENTAL_CONFIG_RELATIVE_PATH = "config/experimental.properties";

    private static Experimental EXPERIMENTAL_INSTANCE;

    @Bean
    public Experimental experimental() throws IOException {
        return Objects.requireNonNull(EXPERIMENTAL_INSTANCE);
    }

    @SneakyThrows
    public static void initialize() {
        // A second call throws instead of replacing the instance that has already been handed out.
        if (EXPERIMENTAL_INSTANCE != null) {
            throw new IllegalStateException("Experimental is already initialized");
        }

        File file = Paths.get(System.getProperty(HOME_DIRECTORY), EXPERIMENTAL_CONFIG_RELATIVE_PATH).toFile();
        Properties properties = new Properties();

        // A missing file is not an error: properties stays empty, so each flag falls back to its
        // enum default. Other IOExceptions propagate through @SneakyThrows.
        try (FileInputStream defaultFileStream = new FileInputStream(file)) {
            properties.load(defaultFileStream);
            log.info("Experimental features file was successfully loaded. Properties in file: " + properties.size());
            properties.forEach((key, value) -> log.info("Feature flag: " + key + " has value: " + value));
        } catch (FileNotFoundException e) {
            log.info("Cannot find file. Skipping");
        }
        EXPERIMENTAL_INSTANCE = new Experimental(properties);
    }

    public static Experimental getExperimentalInstance() {
        return Objects.requireNonNull(EXPERIMENTAL_INSTANCE);
    }
}
