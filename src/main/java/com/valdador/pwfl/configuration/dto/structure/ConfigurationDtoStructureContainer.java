/*
 * Bundles the organisational structure as two containers, one of positions and one of units. Both
 * are created with the object, so neither is null until a setter replaces it.
 */
package com.valdador.pwfl.configuration.dto.structure;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The organisational structure: positions and organisational units.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoStructureContainer extends ConfigurationDtoConfigObject {

    private ConfigurationDtoPositionsContainer positions = new ConfigurationDtoPositionsContainer();
    private ConfigurationDtoOrgUnitsContainer orgunits = new ConfigurationDtoOrgUnitsContainer();
}
