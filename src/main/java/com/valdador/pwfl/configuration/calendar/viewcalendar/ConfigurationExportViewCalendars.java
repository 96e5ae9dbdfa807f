/*
 * Exports every view calendar as a transfer DTO within one transaction. The service loads the
 * calendars with the "shares" argument, and the static converter then turns that list into DTOs
 * inside the same transaction.
 */
package com.valdador.pwfl.configuration.calendar.viewcalendar;

import com.valdador.pwfl.calendar.view.ViewCalendarEntity;
import com.valdador.pwfl.calendar.view.api.ViewCalendarService;
import com.valdador.pwfl.configuration.dto.calendar.viewcalendar.ConfigurationDtoViewCalendar;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@AllArgsConstructor
public class ConfigurationExportViewCalendars {    
    
    private final ViewCalendarService viewCalendarService;
   
    @Transactional
    public List<ConfigurationDtoViewCalendar> exportViewCalendars() {
    	List<ViewCalendarEntity> calendars = viewCalendarService.getAll("shares");
        return ConfigurationDtoViewCalendarConverter.convertToDto(calendars);
    }   
}
