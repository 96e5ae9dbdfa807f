/*
 * Bundles the workflow part of the configuration as two containers, one of process types and one
 * of substitutions between users. Both are created when the object is built, so neither is null on
 * a new instance.
 */
package com.valdador.pwfl.configuration.dto.workflow;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessesContainer;
import com.valdador.pwfl.configuration.dto.workflow.subsitution.ConfigurationDtoSubstitutionsContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The workflow: process types and substitutions.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoWorkflowContainer extends ConfigurationDtoConfigObject {

    private ConfigurationDtoProcessesContainer processes = new ConfigurationDtoProcessesContainer();
    private ConfigurationDtoSubstitutionsContainer substitutions = new ConfigurationDtoSubstitutionsContainer();
}
