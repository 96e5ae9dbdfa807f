/*
 * Describes a group of calendar resources that can sit under a parent group, with its own shares.
 */
package com.valdador.pwfl.configuration.dto.calendar.resources;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A group of calendar resources.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoCalendarResourceGroup extends ConfigurationDtoConfigObject {

    private String name;
    private String description;
    /**
     * The parent is named by a string, so a tree of groups is rebuilt by matching names.
     */
    private String parentResourceGroup;
    private ConfigurationDtoContainer<ConfigurationDtoCalendarShare> shares = new ConfigurationDtoContainer<>();
}
