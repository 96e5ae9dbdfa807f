package com.valdador.pwfl.configuration.dto.workflow.process;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The process types of the configuration.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoProcessesContainer extends ConfigurationDtoContainer<ConfigurationDtoProcess> {
}
