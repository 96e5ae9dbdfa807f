/*
 * Gathers every kind of calendar configuration for export by handing each request to a dedicated
 * exporter and returning its DTO list unchanged. The class-level @Transactional makes Spring run
 * each public method in a transaction, so lazy data read by the delegates can be reached while
 * they build DTOs. The methods share no state beyond the injected exporters, and no call order is
 * required.
 */
package com.valdador.pwfl.configuration.calendar;

import com.valdador.pwfl.configuration.calendar.externalcalendar.ConfigurationExportExternalCalendars;
import com.valdador.pwfl.configuration.calendar.processcalendar.ConfigurationExportProcessCalendars;
import com.valdador.pwfl.configuration.calendar.resources.ConfigurationExportCalendarsResources;
import com.valdador.pwfl.configuration.calendar.usercalendar.ConfigurationExportUserCalendars;
import com.valdador.pwfl.configuration.calendar.viewcalendar.ConfigurationExportViewCalendars;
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
   * Serves both resource groups and resources; the other four fields each serve one calendar kind.
   */
  private final ConfigurationExportCalendarsResources configurationExportCalendarsResources;
  private final ConfigurationExportUserCalendars configurationExportUserCalendars;
  private final ConfigurationExportViewCalendars configurationExportViewCalendars;
  private final ConfigurationExportProcessCalendars configurationExportProcessCalendars;
  private final ConfigurationExportExternalCalendars configurationExportExternalCalendars;

  /**
   * Resource groups and plain resources come from the same resources exporter through two separate
   * calls.
   */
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
   * The class annotation already covers this method; the method-level one repeats the same default
   * settings.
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

}
