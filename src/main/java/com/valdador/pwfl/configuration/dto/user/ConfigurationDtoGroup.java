/*
 * Describes a user group with the rights it holds. Groups are equal by name alone, so a set or map
 * treats two groups with one name as the same group.
 */
package com.valdador.pwfl.configuration.dto.user;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRightsContainer;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A group of users.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "name", callSuper = false)
public class ConfigurationDtoGroup extends ConfigurationDtoConfigObject {

    private String name;
    /**
     * Created with the object, so the rights container is not null after construction.
     */
    private ConfigurationDtoRightsContainer rights = new ConfigurationDtoRightsContainer();

    public ConfigurationDtoGroup(String name) {
        super(name);
        this.name = name;
    }
}
