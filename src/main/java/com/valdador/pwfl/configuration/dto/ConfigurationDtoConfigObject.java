package com.valdador.pwfl.configuration.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A node of the configuration tree that is exported and imported: its metadata says whether it is chosen.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoConfigObject {

    private ConfigurationDtoMetadata metadata = new ConfigurationDtoMetadata();

    public ConfigurationDtoConfigObject(String displayValue) {
        this.metadata.setDisplayValue(displayValue);
    }
}
