/*
 * Refers to an associated document class only by its name.
 */
package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A document class associated with another.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDocumentClassAssociation extends ConfigurationDtoConfigObject {

    /**
     * A plain string, so finding the matching ConfigurationDtoDocumentClass is up to the caller.
     */
    private String documentClassName;
}
