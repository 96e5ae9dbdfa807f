/*
 * Describes a user's favourites set by name, description and owning user, with its elements in a
 * container that starts empty.
 */
package com.valdador.pwfl.configuration.dto.favourites;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A favourites set of a user.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoSet extends ConfigurationDtoConfigObject {

    private String name;
    private String description;
    /**
     * The owner is a user name string.
     */
    private String userName;
    private ConfigurationDtoContainer<ConfigurationDtoElement> elements = new ConfigurationDtoContainer<>();
}
