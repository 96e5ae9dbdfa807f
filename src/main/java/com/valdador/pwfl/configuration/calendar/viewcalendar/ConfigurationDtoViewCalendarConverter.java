/*
 * Exports view calendars as DTOs that carry names instead of entity references. The owner and each
 * share's user go by user name, each share's group goes by group name, and the underlying search
 * view goes by a composite key. The list method maps each calendar through the single-calendar
 * method. All other fields, such as the templates, the start and end variable ids, the duration
 * and the all-day flag, are copied unchanged.
 */
package com.valdador.pwfl.configuration.calendar.viewcalendar;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.calendar.view.ViewCalendarEntity;
import com.valdador.pwfl.calendar.view.ViewCalendarShareEntity;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;
import com.valdador.pwfl.configuration.dto.calendar.viewcalendar.ConfigurationDtoViewCalendar;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

/**
 * Maps view calendars to export DTOs: the owner and share targets by name, and the view as
 * "view name&;owner's user name", as the import strategy finds it again.
 */
public class ConfigurationDtoViewCalendarConverter {

    public static List<ConfigurationDtoViewCalendar> convertToDto(List<ViewCalendarEntity> calendars) {
        return calendars.stream().map(ConfigurationDtoViewCalendarConverter::convertToDto).collect(Collectors.toList());
    }

    public static ConfigurationDtoViewCalendar convertToDto(ViewCalendarEntity calendar) {
        ConfigurationDtoViewCalendar dto = new ConfigurationDtoViewCalendar();
        dto.setName(calendar.getName());
        dto.setOwner(calendar.getOwner() != null ? calendar.getOwner().getUserName() : null);
        dto.setColor(calendar.getColor());
        UserSearchViewTable view = calendar.getView();
        // Joins the view name and its user's name with "&;", so a view "Open" of user "admin"
        // becomes "Open&;admin". A missing view gives null.
        dto.setView(view != null ? view.getViewName() + "&;" + view.getUserName() : null);
        dto.setNameTemplate(calendar.getNameTemplate());
        dto.setNameTemplateDay(calendar.getNameTemplateDay());
        dto.setNameTemplateWeek(calendar.getNameTemplateWeek());
        dto.setNameTemplateMonth(calendar.getNameTemplateMonth());
        dto.setDescriptionTemplate(calendar.getDescriptionTemplate());
        dto.setVariableIdStartDateTime(calendar.getVariableIdStartDateTime());
        dto.setVariableIdEndDateTime(calendar.getVariableIdEndDateTime());
        dto.setDurationMinutes(calendar.getDurationMinutes());
        dto.setAllDay(calendar.isAllDay());
        // Shares are appended to the share list the DTO was created with. A null or empty share
        // collection leaves that list as it is.
        if (CollectionUtils.isNotEmpty(calendar.getShares())) {
            for (ViewCalendarShareEntity share : calendar.getShares()) {
                ConfigurationDtoCalendarShare shareDto = new ConfigurationDtoCalendarShare();
                // Both sides of a share are filled in, so a share with only a user gets a null
                // group, and a share with only a group gets a null user.
                shareDto.setUser(share.getUser() != null ? share.getUser().getUserName() : null);
                shareDto.setGroup(share.getGroup() != null ? share.getGroup().getName() : null);
                dto.getShares().getList().add(shareDto);
            }
        }
        return dto;
    }
}
