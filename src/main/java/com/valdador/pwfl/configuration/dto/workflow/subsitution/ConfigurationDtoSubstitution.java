package com.valdador.pwfl.configuration.dto.workflow.subsitution;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoRole;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A substitution of one user by another, in a process or a process role, from its start to its
 * finish (none: open-ended).
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoSubstitution extends ConfigurationDtoConfigObject {

    private String substituted;
    private String substitute;
    private String processDefId;
    private ConfigurationDtoRole role;
    private Date startDate;
    private Date finishDate;
}
