package com.valdador.pwfl.configuration.dto.structure;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A role of a process that a position plays.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoRole extends ConfigurationDtoConfigObject {

    private String roleId;
    private String packageId;
    private String processDefId;
}
