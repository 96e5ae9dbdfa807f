package com.valdador.pwfl.configuration.dto.user;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The groups of the configuration.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoGroupsContainer extends ConfigurationDtoContainer<ConfigurationDtoGroup> {
}
