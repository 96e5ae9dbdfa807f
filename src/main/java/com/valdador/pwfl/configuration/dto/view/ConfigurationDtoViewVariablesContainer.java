package com.valdador.pwfl.configuration.dto.view;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The variables of a search view.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoViewVariablesContainer extends ConfigurationDtoContainer<ConfigurationDtoViewVariable> {
}
