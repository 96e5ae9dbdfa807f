/*
 * Describes a bookable resource with its description, the name of its resource group, the overlap
 * setting and shares.
 */
package com.valdador.pwfl.configuration.dto.calendar.resources;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A resource that calendar events can book.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoCalendarResource extends ConfigurationDtoConfigObject {

    private String name;
    private String description;
    /**
     * The group is named by a string, not held as an object.
     */
    private String resourceGroup;
    /**
     * Kept as a string rather than a boolean, so any reading of it is left to the caller.
     */
    private String allowOverlappingEvents;
    private ConfigurationDtoContainer<ConfigurationDtoCalendarShare> shares = new ConfigurationDtoContainer<>();
}
