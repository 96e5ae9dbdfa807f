package com.valdador.pwfl.configuration.dto;

/**
 * The type of the value of an editable property.
 */
public enum ConfigurationDtoEditablePropertyDataType {
    BOOLEAN,
    STRING
}
