/*
 * Holds the global password policy as two strings: the profile key that applies to users and the
 * default profile.
 */
package com.valdador.pwfl.configuration.dto.user;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The password policy that holds for every user.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoGlobalPasswordPolicy extends ConfigurationDtoConfigObject {

    private String userProfileKey;
    private String defaultProfile;
}
