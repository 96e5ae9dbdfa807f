/*
 * Exports every calendar set as a configuration DTO that carries only portable references: the
 * set's name, its owner's user id, its shares as group or user ids, and each member calendar as a
 * name and type. The owner is loaded once per set and reused both to read the shares and to
 * resolve every member calendar, so all lookups run as that owner. Calendar ids are not exported;
 * on import, calendars are resolved again by owner, name and type.
 */
package com.valdador.pwfl.configuration.calendar.calendarSet;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.ExternalCalendar;
import com.valdador.pwfl.calendar.ProcessCalendar;
import com.valdador.pwfl.calendar.UserCalendar;
import com.valdador.pwfl.calendar.ViewCalendar;
import com.valdador.pwfl.calendar.api.CalendarFacade;
import com.valdador.pwfl.calendar.calendarSet.CalendarSetService;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarId;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSet;
import com.valdador.pwfl.calendar.calendarSet.domain.share.CalendarSetShare;
import com.valdador.pwfl.calendar.calendarSet.domain.share.Group;
import com.valdador.pwfl.calendar.calendarSet.share.CalendarSetShareService;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;
import com.valdador.pwfl.configuration.dto.calendar.calendarSet.ConfigurationDtoCalendarSet;
import com.valdador.pwfl.configuration.dto.calendar.calendarSet.ConfigurationDtoCalendarSetCalendar;

import java.util.List;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class ConfigurationExportCalendarSets {

    private final CalendarSetService calendarSetService;

    private final CalendarSetShareService calendarSetShareService;

    private final UserService userService;

    private final CalendarFacade calendarFacade;

    public List<ConfigurationDtoCalendarSet> exportCalendarSets() {
        List<CalendarSet> calendarSets = calendarSetService.getAllCalendarSets();
        return calendarSets.stream()
                .map(this::toDto)
                .toList();
    }

    private ConfigurationDtoCalendarSet toDto(CalendarSet calendarSet) {
        // The same userId is written below as the exported owner, and import matches it against
        // existing users.
        User owner = userService.getUser(calendarSet.owner().userId());
        List<ConfigurationDtoCalendarShare> shares = calendarSetShareService.getSharesForCalendarSet(calendarSet.id(), owner)
                .stream()
                .map(this::toDto)
                .toList();
        List<ConfigurationDtoCalendarSetCalendar> calendars = calendarSet.calendars().calendars().stream()
                .map(calendarId -> toDto(calendarId, owner))
                .toList();
        ConfigurationDtoCalendarSet dto = new ConfigurationDtoCalendarSet();
        dto.setName(calendarSet.name().name());
        dto.setOwner(calendarSet.owner().userId());
        // Shares and calendars are appended to lists the new DTO already holds, so the DTO must
        // create those lists itself.
        dto.getShares().getList().addAll(shares);
        dto.getCalendars().getList().addAll(calendars);
        return dto;
    }

    private ConfigurationDtoCalendarShare toDto(CalendarSetShare calendarSetShare) {
        ConfigurationDtoCalendarShare dto = new ConfigurationDtoCalendarShare();
        // A target that is neither a Group nor a User leaves both fields unset. Import then treats
        // such a share as a user share with no user id.
        if(calendarSetShare.shareTarget() instanceof Group group) {
            dto.setGroup(group.groupId());
        }
        if(calendarSetShare.shareTarget() instanceof com.valdador.pwfl.calendar.calendarSet.domain.share.User user) {
            dto.setUser(user.userId());
        }
        return dto;
    }

    private ConfigurationDtoCalendarSetCalendar toDto(CalendarId calendarId, User user) {
        Calendar calendar = getCalendar(calendarId, user);
        ConfigurationDtoCalendarSetCalendar dto = new ConfigurationDtoCalendarSetCalendar();
        dto.setName(calendar.getName());
        // The enum constant name is exported so that import can turn it back with
        // CalendarType.valueOf.
        dto.setType(calendar.getCalendarType().name());
        return dto;
    }

    private Calendar getCalendar(CalendarId calendarId, User user) {
        // The stored id is converted with Long.valueOf and wrapped in the concrete calendar class
        // for its type; a VIEW id, for example, becomes a ViewCalendar. Any other type throws
        // IllegalStateException, which fails the whole export.
        return switch (calendarId.calendarType()) {
            case USER -> calendarFacade.getCalendarForUser(new UserCalendar(Long.valueOf(calendarId.id())), user);
            case VIEW -> calendarFacade.getCalendarForUser(new ViewCalendar(Long.valueOf(calendarId.id())), user);
            case PROCESS -> calendarFacade.getCalendarForUser(new ProcessCalendar(Long.valueOf(calendarId.id())), user);
            case EXTERNAL -> calendarFacade.getCalendarForUser(new ExternalCalendar(Long.valueOf(calendarId.id())), user);
            default -> throw new IllegalStateException("Unexpected value: " + calendarId.calendarType());
        };
    }
}
