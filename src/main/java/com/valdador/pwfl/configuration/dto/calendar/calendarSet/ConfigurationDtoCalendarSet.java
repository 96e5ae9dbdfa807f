/*
 * Describes a calendar set: its name and owner, the calendars it contains and who it is shared
 * with.
 */
package com.valdador.pwfl.configuration.dto.calendar.calendarSet;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A set of calendars of a user.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoCalendarSet extends ConfigurationDtoConfigObject {

    private String name;
    private String owner;
    /**
     * Each entry gives a calendar's name and type as strings, not the calendar object.
     */
    private ConfigurationDtoContainer<ConfigurationDtoCalendarSetCalendar> calendars = new ConfigurationDtoContainer<>();
    /**
     * Uses the same share type as the individual calendars.
     */
    private ConfigurationDtoContainer<ConfigurationDtoCalendarShare> shares = new ConfigurationDtoContainer<>();
}
