package com.valdador.pwfl.configuration.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A value of the configuration that can be edited before it is imported, with the type of that value.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoEditableProperty {

    private String value;
    private ConfigurationDtoEditablePropertyDataType dataType = ConfigurationDtoEditablePropertyDataType.STRING;

    public ConfigurationDtoEditableProperty(String value) {
        this.value = value;
    }

    public ConfigurationDtoEditableProperty(String value, ConfigurationDtoEditablePropertyDataType dataType) {
        this.value = value;
        this.dataType = dataType;
    }
}
