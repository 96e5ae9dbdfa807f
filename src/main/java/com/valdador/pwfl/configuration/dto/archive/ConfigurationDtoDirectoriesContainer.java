package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The directories of the configuration.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDirectoriesContainer extends ConfigurationDtoContainer<ConfigurationDtoDirectory> {
}
