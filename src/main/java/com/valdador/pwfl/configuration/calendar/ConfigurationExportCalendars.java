/*
 * Acts as a single entry point for exporting calendar configuration. Every public method hands off
 * to one dedicated exporter and returns that exporter's list unchanged, and the class-level
 * transaction setting wraps each call in a transaction. Resource groups and resources both come
 * from the same resources exporter, while user, view, process and external calendars and calendar
 * sets each have their own. Apart from the injected exporters the class holds no state, so its
 * methods can be called in any order.
 */
package com.valdador.pwfl.configuration.calendar;

import com.valdador.pwfl.configuration.calendar.calendarSet.ConfigurationExportCalendarSets;
import com.valdador.pwfl.configuration.calendar.externalcalendar.ConfigurationExportExternalCalendars;
import com.valdador.pwfl.configuration.calendar.processcalendar.ConfigurationExportProcessCalendars;
import com.valdador.pwfl.configuration.calendar.resources.ConfigurationExportCalendarsResources;
import com.valdador.pwfl.configuration.calendar.usercalendar.ConfigurationExportUserCalendars;
import com.valdador.pwfl.configuration.calendar.viewcalendar.ConfigurationExportViewCalendars;
import com.valdador.pwfl.configuration.dto.calendar.calendarSet.ConfigurationDtoCalendarSet;
import com.valdador.pwfl.configuration.dto.calendar.externalcalendar.ConfigurationDtoExternalCalendar;
import com.valdador.pwfl.configuration.dto.calendar.processcalendar.ConfigurationDtoProcessCalendar;
import com.valdador.pwfl.configuration.dto.calendar.resources.ConfigurationDtoCalendarResource;
import com.valdador.pwfl.configuration.dto.calendar.resources.ConfigurationDtoCalendarResourceGroup;
import com.valdador.pwfl.configuration.dto.calendar.usercalendar.ConfigurationDtoUserCalendar;
import com.valdador.pwfl.configuration.dto.calendar.viewcalendar.ConfigurationDtoViewCalendar;

import java.util.List;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@AllArgsConstructor
@Transactional
public class ConfigurationExportCalendars {

    /**
     * The resources exporter serves two methods here: exportGroupResources and exportResources.
     */
    private final ConfigurationExportCalendarsResources configurationExportCalendarsResources;

    private final ConfigurationExportUserCalendars configurationExportUserCalendars;

    private final ConfigurationExportViewCalendars configurationExportViewCalendars;

    private final ConfigurationExportProcessCalendars configurationExportProcessCalendars;

    private final ConfigurationExportExternalCalendars configurationExportExternalCalendars;

    private final ConfigurationExportCalendarSets configurationExportCalendarSets;

    public List<ConfigurationDtoCalendarResourceGroup> exportGroupResources() {
        return configurationExportCalendarsResources.exportResourceGroups();
    }

    public List<ConfigurationDtoCalendarResource> exportResources() {
        return configurationExportCalendarsResources.exportResources();
    }

    public List<ConfigurationDtoUserCalendar> exportUserCalendars() {
        return configurationExportUserCalendars.exportUserCalendars();
    }

    /**
     * This method-level annotation uses default settings, so the call runs in a transaction just
     * as the class-level annotation gives every other method.
     */
    @Transactional
    public List<ConfigurationDtoViewCalendar> exportViewCalendars() {
        return configurationExportViewCalendars.exportViewCalendars();
    }

    public List<ConfigurationDtoProcessCalendar> exportProcessCalendars() {
        return configurationExportProcessCalendars.exportProcessCalendars();
    }

    public List<ConfigurationDtoExternalCalendar> exportExternalCalendars() {
        return configurationExportExternalCalendars.exportExternalCalendars();
    }

    /**
     * Calendar sets refer to their calendars by name and type. Importing this list therefore only
     * succeeds where matching calendars exist for the owner at import time.
     */
    public List<ConfigurationDtoCalendarSet> exportCalendarSets() {
        return configurationExportCalendarSets.exportCalendarSets();
    }
}
