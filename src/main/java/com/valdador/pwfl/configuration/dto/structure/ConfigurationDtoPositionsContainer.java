package com.valdador.pwfl.configuration.dto.structure;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The positions of the configuration.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoPositionsContainer extends ConfigurationDtoContainer<ConfigurationDtoPosition> {
}
