/*
 * Describes a calendar read from an address, with its owner, colour, sync interval and shares.
 */
package com.valdador.pwfl.configuration.dto.calendar.externalcalendar;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A calendar read from an outside address.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoExternalCalendar extends ConfigurationDtoConfigObject {

    private String name;
    private String owner;
    /**
     * Stored as a plain string, with no checking here.
     */
    private String url;
    private String color;
    /**
     * An Integer number of minutes, null when unset rather than zero.
     */
    private Integer syncIntervalMinutes;
    private ConfigurationDtoContainer<ConfigurationDtoCalendarShare> shares = new ConfigurationDtoContainer<>();
}
