/*
 * Links a group, by name, to a password policy profile, by key. Both are plain strings, and
 * nothing here checks that either exists.
 */
package com.valdador.pwfl.configuration.dto.user;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A password policy profile assigned to a group.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoPasswordPolicyAssignment extends ConfigurationDtoConfigObject {

    private String userProfileKey;
    private String groupName;
}
