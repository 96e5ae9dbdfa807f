/*
 * Describes one index of a document class by id, name and type, with a container of value patterns
 * that starts empty.
 */
package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An index of a document class.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDocumentClassIndex extends ConfigurationDtoConfigObject {

    /**
     * A Long, so it stays null until set.
     */
    private Long id;
    private String name;
    private String type;
    /**
     * Each entry holds one pattern string.
     */
    private ConfigurationDtoContainer<ConfigurationDtoDocumentClassIndexPattern> patterns = new ConfigurationDtoContainer<>();
}
