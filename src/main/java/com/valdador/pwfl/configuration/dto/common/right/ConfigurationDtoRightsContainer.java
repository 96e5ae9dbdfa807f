package com.valdador.pwfl.configuration.dto.common.right;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Rights of a configuration element.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoRightsContainer extends ConfigurationDtoContainer<ConfigurationDtoRight> {
}
