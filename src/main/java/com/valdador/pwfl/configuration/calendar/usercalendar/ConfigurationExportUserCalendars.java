/*
 * Exports every user calendar as DTOs by loading the calendars twice, once with shares and once
 * with resource groups, then copying the groups onto the share-loaded entities before conversion.
 */
package com.valdador.pwfl.configuration.calendar.usercalendar;

import com.valdador.pwfl.calendar.user.UserCalendarEntity;
import com.valdador.pwfl.calendar.user.api.UserCalendarService;
import com.valdador.pwfl.configuration.dto.calendar.usercalendar.ConfigurationDtoUserCalendar;

import java.util.List;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
public class ConfigurationExportUserCalendars {

    private final UserCalendarService userCalendarService;

    public List<ConfigurationDtoUserCalendar> exportUserCalendars() {
        // Shares and resource groups are fetched separately and merged per calendar id
        List<UserCalendarEntity> calendars = userCalendarService.getAll(new String[]{"shares"});
        List<UserCalendarEntity> calendarsWithResourcesGroup = userCalendarService.getAll(new String[]{"resourceGroups"});

        for (UserCalendarEntity cal : calendars) {
            // Matches by id, and every calendar from the first load is expected in the second,
            // because get() throws NoSuchElementException when the filter finds no match, which
            // ends the whole export.
            UserCalendarEntity CalendarWithResourcesGroup = calendarsWithResourcesGroup.stream()
                    .filter(calRes -> calRes.getId().equals(cal.getId()))
                    .findFirst()
                    .get();
            cal.setResourceGroups(CalendarWithResourcesGroup.getResourceGroups());
        }

        return ConfigurationDtoUserCalendarConverter.convertToDto(calendars);
    }

}
