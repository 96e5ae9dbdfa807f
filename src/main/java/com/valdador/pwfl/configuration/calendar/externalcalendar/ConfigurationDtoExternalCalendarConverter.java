/*
 * Turns external calendar entities into export DTOs, one per entity and in list order. The name,
 * URL, color and sync interval are copied as they are. The owner becomes its user name, and each
 * share becomes a DTO that names its user and its group. Either name is null where that side of
 * the share is not set.
 */
package com.valdador.pwfl.configuration.calendar.externalcalendar;

import com.valdador.pwfl.calendar.external.ExternalCalendarEntity;
import com.valdador.pwfl.calendar.external.ExternalCalendarShareEntity;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;
import com.valdador.pwfl.configuration.dto.calendar.externalcalendar.ConfigurationDtoExternalCalendar;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

/**
 * Maps external calendars to export DTOs; the owner and the share targets go by name, as the import
 * strategy finds them again.
 */
public class ConfigurationDtoExternalCalendarConverter {

    public static List<ConfigurationDtoExternalCalendar> convertToDto(List<ExternalCalendarEntity> calendars) {
        return calendars.stream().map(ConfigurationDtoExternalCalendarConverter::convertToDto).collect(Collectors.toList());
    }

    public static ConfigurationDtoExternalCalendar convertToDto(ExternalCalendarEntity calendar) {
        ConfigurationDtoExternalCalendar dto = new ConfigurationDtoExternalCalendar();
        dto.setName(calendar.getName());
        // A calendar without an owner is exported with a null owner.
        dto.setOwner(calendar.getOwner() != null ? calendar.getOwner().getUserName() : null);
        dto.setUrl(calendar.getUrl());
        dto.setColor(calendar.getColor());
        dto.setSyncIntervalMinutes(calendar.getSyncIntervalMinutes());
        // A null or empty share collection leaves the DTO's share list exactly as the DTO created
        // it.
        if (CollectionUtils.isNotEmpty(calendar.getShares())) {
            for (ExternalCalendarShareEntity share : calendar.getShares()) {
                ConfigurationDtoCalendarShare shareDto = new ConfigurationDtoCalendarShare();
                // The user and the group are mapped independently, so one share DTO may name a
                // user, a group or both.
                shareDto.setUser(share.getUser() != null ? share.getUser().getUserName() : null);
                shareDto.setGroup(share.getGroup() != null ? share.getGroup().getName() : null);
                dto.getShares().getList().add(shareDto);
            }
        }
        return dto;
    }
}
