package com.valdador.pwfl.configuration.dto.favourites;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The favourites sets of the configuration.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoSetsContainer extends ConfigurationDtoContainer<ConfigurationDtoSet> {
}
