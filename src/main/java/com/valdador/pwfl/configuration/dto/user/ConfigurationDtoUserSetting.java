/*
 * Holds one user setting as a name and a value, both strings, so any typing is left to the code
 * that reads it.
 */
package com.valdador.pwfl.configuration.dto.user;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A setting of a user.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoUserSetting extends ConfigurationDtoConfigObject {

    private String fieldName;
    private String fieldValue;
}
