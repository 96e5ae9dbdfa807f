package com.valdador.pwfl.configuration.dto.workflow.subsitution;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The substitutions of the configuration.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoSubstitutionsContainer extends ConfigurationDtoContainer<ConfigurationDtoSubstitution> {
}
