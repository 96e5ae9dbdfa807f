package com.valdador.pwfl.configuration.dto.user;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A password policy profile.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoPasswordPolicy extends ConfigurationDtoConfigObject {

    private String profileKey;
}
