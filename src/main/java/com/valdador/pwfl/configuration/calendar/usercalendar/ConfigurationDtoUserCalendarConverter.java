/*
 * Turns user calendar entities into export DTOs, copying name and colour and replacing linked
 * objects with plain strings: the owner and share users by user name, groups by name, and
 * permission levels by enum constant name. The list overload maps each entity through the
 * single-entity overload and keeps the input order.
 */
package com.valdador.pwfl.configuration.calendar.usercalendar;

import com.valdador.pwfl.calendar.user.UserCalendarEntity;
import com.valdador.pwfl.calendar.user.UserCalendarShareEntity;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;
import com.valdador.pwfl.configuration.dto.calendar.usercalendar.ConfigurationDtoUserCalendar;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class ConfigurationDtoUserCalendarConverter {

    public static List<ConfigurationDtoUserCalendar> convertToDto(List<UserCalendarEntity> calendars) {
        return calendars.stream()
                .map(calendar -> ConfigurationDtoUserCalendarConverter.convertToDto(calendar))
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoUserCalendar convertToDto(UserCalendarEntity calendar) {
        ConfigurationDtoUserCalendar dto = new ConfigurationDtoUserCalendar();
        dto.setName(calendar.getName());
        // A calendar without an owner exports a null owner instead of failing, and the same
        // null-for-missing rule applies to each share's user, group and permission level below.
        dto.setOwner(calendar.getOwner() != null ? calendar.getOwner().getUserName() : null);
        dto.setColor(calendar.getColor());
        // Resource groups are exported by name only, and the import strategy resolves them back to
        // entities by name.
        List<String> groupNames = calendar.getResourceGroups().stream().map(group -> group.getName()).collect(Collectors.toList());
        dto.setResourceGroups(groupNames);
        
        // A null or empty share collection leaves the DTO's share list as it was.
        if (CollectionUtils.isNotEmpty(calendar.getShares())) {
            for (UserCalendarShareEntity share : calendar.getShares()) {
                ConfigurationDtoCalendarShare shareDto = new ConfigurationDtoCalendarShare();
                shareDto.setUser(share.getUser() != null ? share.getUser().getUserName() : null);
                shareDto.setGroup(share.getGroup() != null ? share.getGroup().getName() : null);
                shareDto.setPermissionLevel(share.getPermissionLevel() != null 
                        ? share.getPermissionLevel().name() : null);
                
                dto.getShares().getList().add(shareDto);
            }
        }

        return dto;
    }
}
