package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The document classes of the configuration.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDocumentClassesContainer extends ConfigurationDtoContainer<ConfigurationDtoDocumentClass> {
}
