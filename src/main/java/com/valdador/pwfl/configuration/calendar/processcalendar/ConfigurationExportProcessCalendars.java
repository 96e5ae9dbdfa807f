/*
 * Exports process calendars: it fetches them from ProcessCalendarService, passing the strings
 * "shares" and "criteria" as arguments, and turns the returned entities into configuration DTOs
 * with ConfigurationDtoProcessCalendarConverter.
 */
package com.valdador.pwfl.configuration.calendar.processcalendar;

import com.valdador.pwfl.calendar.process.ProcessCalendarEntity;
import com.valdador.pwfl.calendar.process.api.ProcessCalendarService;
import com.valdador.pwfl.configuration.dto.calendar.processcalendar.ConfigurationDtoProcessCalendar;

import java.util.List;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ConfigurationExportProcessCalendars {

    private final ProcessCalendarService processCalendarService;

    public List<ConfigurationDtoProcessCalendar> exportProcessCalendars() {
        List<ProcessCalendarEntity> calendars = processCalendarService.getAll("shares", "criteria");
        return ConfigurationDtoProcessCalendarConverter.convertToDto(calendars);
    }

}
