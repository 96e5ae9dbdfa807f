/*
 * Holds one action of a document class as a name plus two string values.
 */
package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An action of a document class.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDocumentClassAction extends ConfigurationDtoConfigObject {

    private String name;
    /**
     * No constructor sets these; all three start null and are filled through setters.
     */
    private String value;
    private String value2;
}
