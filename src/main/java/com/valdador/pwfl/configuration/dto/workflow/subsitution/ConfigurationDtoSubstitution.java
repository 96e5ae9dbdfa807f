package com.valdador.pwfl.configuration.dto.workflow.subsitution;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoRole;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A substitution of one user by another in a process role.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoSubstitution extends ConfigurationDtoConfigObject {

    private String substituted;
    private String substitute;
    private String processDefId;
    private ConfigurationDtoRole role;
}
