/*
 * Reads all external calendars through the service and converts them into export DTOs in one step,
 * with no filtering here.
 */
package com.valdador.pwfl.configuration.calendar.externalcalendar;

import com.valdador.pwfl.calendar.external.ExternalCalendarEntity;
import com.valdador.pwfl.calendar.external.api.ExternalCalendarService;
import com.valdador.pwfl.configuration.dto.calendar.externalcalendar.ConfigurationDtoExternalCalendar;

import java.util.List;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Component;

@AllArgsConstructor
@Component
public class ConfigurationExportExternalCalendars {

  private final ExternalCalendarService externalCalendarService;

  public List<ConfigurationDtoExternalCalendar> exportExternalCalendars() {
    // The "shares" argument is passed unchanged to the service, and the resulting entities go
    // straight to the converter.
    List<ExternalCalendarEntity> calendars = externalCalendarService.getAll("shares");

    return ConfigurationDtoExternalCalendarConverter.convertToDto(calendars);
  }

}
