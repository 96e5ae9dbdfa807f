package com.valdador.pwfl.configuration.dto.user;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The password policies of the configuration: their definitions, the global policy and the profiles assigned to groups.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoPasswordPolicyContainer extends ConfigurationDtoConfigObject {

    private ConfigurationDtoContainer<ConfigurationDtoPasswordPolicy> passwordPoliciesDefinitions = new ConfigurationDtoContainer<>();
    private ConfigurationDtoContainer<ConfigurationDtoGlobalPasswordPolicy> globalPasswordPolicy = new ConfigurationDtoContainer<>();
    private ConfigurationDtoContainer<ConfigurationDtoPasswordPolicyAssignment> assignedPasswordProfiles = new ConfigurationDtoContainer<>();
}
