/*
 * Holds the whole calendar configuration in seven containers: user, external, process and view
 * calendars, calendar resources, resource groups and calendar sets. Each one starts empty. The
 * entries point to one another by strings rather than object references. A resource names its
 * group, a group names its parent, a user calendar lists group names, and a set lists its
 * calendars by name and type. Every calendar kind keeps its owner as a string and its own
 * container of ConfigurationDtoCalendarShare entries.
 */
package com.valdador.pwfl.configuration.dto.calendar;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;
import com.valdador.pwfl.configuration.dto.calendar.calendarSet.ConfigurationDtoCalendarSet;
import com.valdador.pwfl.configuration.dto.calendar.externalcalendar.ConfigurationDtoExternalCalendar;
import com.valdador.pwfl.configuration.dto.calendar.processcalendar.ConfigurationDtoProcessCalendar;
import com.valdador.pwfl.configuration.dto.calendar.resources.ConfigurationDtoCalendarResource;
import com.valdador.pwfl.configuration.dto.calendar.resources.ConfigurationDtoCalendarResourceGroup;
import com.valdador.pwfl.configuration.dto.calendar.usercalendar.ConfigurationDtoUserCalendar;
import com.valdador.pwfl.configuration.dto.calendar.viewcalendar.ConfigurationDtoViewCalendar;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The calendars of the configuration, of each kind, and the calendar resources.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoCalendarsContainer extends ConfigurationDtoConfigObject {

    /**
     * Generic containers are used here, while the archive uses dedicated container subclasses.
     */
    private ConfigurationDtoContainer<ConfigurationDtoUserCalendar> userCalendars = new ConfigurationDtoContainer<>();
    private ConfigurationDtoContainer<ConfigurationDtoExternalCalendar> externalCalendars = new ConfigurationDtoContainer<>();
    private ConfigurationDtoContainer<ConfigurationDtoProcessCalendar> processCalendars = new ConfigurationDtoContainer<>();
    private ConfigurationDtoContainer<ConfigurationDtoViewCalendar> viewCalendars = new ConfigurationDtoContainer<>();
    /**
     * A resource points to its group through resourceGroup, which holds a group name.
     */
    private ConfigurationDtoContainer<ConfigurationDtoCalendarResource> calendarResources = new ConfigurationDtoContainer<>();
    /**
     * Groups nest through parentResourceGroup, which also holds a name.
     */
    private ConfigurationDtoContainer<ConfigurationDtoCalendarResourceGroup> calendarResourceGroups = new ConfigurationDtoContainer<>();
    /**
     * A set points to its calendars by name and type, so renaming a calendar leaves the set
     * pointing at the old name.
     */
    private ConfigurationDtoContainer<ConfigurationDtoCalendarSet> calendarSets = new ConfigurationDtoContainer<>();
}
