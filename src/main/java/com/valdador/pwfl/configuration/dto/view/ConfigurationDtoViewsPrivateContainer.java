package com.valdador.pwfl.configuration.dto.view;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The private search views of the configuration.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoViewsPrivateContainer extends ConfigurationDtoContainer<ConfigurationDtoView> {
}
