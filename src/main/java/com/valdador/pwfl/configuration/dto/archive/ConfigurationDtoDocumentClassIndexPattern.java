package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A pattern of the values of a document class index.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDocumentClassIndexPattern extends ConfigurationDtoConfigObject {

    private String pattern;
}
