/*
 * Names one calendar in a set by its name and type, both as strings.
 */
package com.valdador.pwfl.configuration.dto.calendar.calendarSet;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A calendar of a calendar set.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoCalendarSetCalendar extends ConfigurationDtoConfigObject {

    private String name;
    private String type;
}
