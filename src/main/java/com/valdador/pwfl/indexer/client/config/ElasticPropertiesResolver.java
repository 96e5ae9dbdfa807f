/*
 * Supplies Elasticsearch connection settings, either parsed from a properties file under the
 * plusworkflow.home directory or as a fixed localhost:9200 default.
 */
package com.valdador.pwfl.indexer.client.config;

import com.valdador.pwfl.config.properties.PropertiesConfig;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;

public class ElasticPropertiesResolver {

    /**
     * Rethrows the FileNotFoundException and any I/O error without declaring them; if the
     * plusworkflow.home property is unset, Paths.get throws a NullPointerException.
     */
    @SneakyThrows
    public static ElasticProperties read() {
        Path path = Paths.get(System.getProperty("plusworkflow.home"), CONFIG_FILE_PATH);
        if (!Files.exists(path)) {
            throw new FileNotFoundException(CONFIG_FILE_PATH);
        }

        String currentFileContent = FileUtils.readFileToString(path.toFile(), StandardCharsets.UTF_8);
        PropertiesConfig properties = PropertiesConfig.read(currentFileContent).withLocation(path);
        ElasticProperties elasticConfig = properties.mapInto(ElasticProperties.class);
        properties.fill(elasticConfig);
        // The original file text goes to requiresUpdate, and save runs only when it returns true,
        // leaving an up-to-date file untouched.
        if (properties.requiresUpdate(currentFileContent)) {
            properties.save();
        }
        return elasticConfig;
    }

    /**
     * Sets only host and port; no username or password is given here.
     */
    public static ElasticProperties defaultConfig() {
        return ElasticProperties.builder()
                .hostname("localhost")
                .port(9200)
                .build();
    }

    static final String CONFIG_FILE_PATH = "config/elastic.properties";
}
