/*
 * Converts process calendar entities into export DTOs, in list order. Scalar fields, flags and
 * name and description templates are copied unchanged. The owner becomes a user name. The create
 * type, and each criterion's type and operator, become enum constant names. Criteria and shares
 * are appended to lists the DTO already provides, and a null or empty collection leaves its list
 * untouched.
 */
package com.valdador.pwfl.configuration.calendar.processcalendar;

import com.valdador.pwfl.calendar.process.ProcessCalendarCriteriaEntity;
import com.valdador.pwfl.calendar.process.ProcessCalendarEntity;
import com.valdador.pwfl.calendar.process.ProcessCalendarShareEntity;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;
import com.valdador.pwfl.configuration.dto.calendar.processcalendar.ConfigurationDtoProcessCalendar;
import com.valdador.pwfl.configuration.dto.calendar.processcalendar.ConfigurationDtoProcessCalendarCriteria;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

/**
 * Maps process calendars to export DTOs: the owner and the share targets by name, the enums by
 * their constant names, as the import strategy reads them back with valueOf.
 */
public class ConfigurationDtoProcessCalendarConverter {

    public static List<ConfigurationDtoProcessCalendar> convertToDto(List<ProcessCalendarEntity> calendars) {
        return calendars.stream().map(ConfigurationDtoProcessCalendarConverter::convertToDto).collect(Collectors.toList());
    }

    public static ConfigurationDtoProcessCalendar convertToDto(ProcessCalendarEntity calendar) {
        ConfigurationDtoProcessCalendar dto = new ConfigurationDtoProcessCalendar();
        dto.setName(calendar.getName());
        // A calendar without an owner is exported with a null owner.
        dto.setOwner(calendar.getOwner() != null ? calendar.getOwner().getUserName() : null);
        dto.setColor(calendar.getColor());
        dto.setProcessDefId(calendar.getProcessDefId());
        // A missing create type is exported as null rather than a constant name.
        dto.setProcessCreateType(calendar.getProcessCreateType() != null ? calendar.getProcessCreateType().name() : null);
        dto.setAllowWorkdays(calendar.isAllowWorkdays());
        dto.setAllowSaturdays(calendar.isAllowSaturdays());
        dto.setAllowHolidays(calendar.isAllowHolidays());
        dto.setNameTemplate(calendar.getNameTemplate());
        dto.setNameTemplateDay(calendar.getNameTemplateDay());
        dto.setNameTemplateWeek(calendar.getNameTemplateWeek());
        dto.setNameTemplateMonth(calendar.getNameTemplateMonth());
        dto.setDescriptionTemplate(calendar.getDescriptionTemplate());
        dto.setVariableIdStartDateTime(calendar.getVariableIdStartDateTime());
        dto.setVariableIdEndDateTime(calendar.getVariableIdEndDateTime());
        dto.setDurationMinutes(calendar.getDurationMinutes());
        dto.setAllDay(calendar.isAllDay());
        // Criteria are appended in the order the entity's collection iterates them.
        if (CollectionUtils.isNotEmpty(calendar.getCriteria())) {
            for (ProcessCalendarCriteriaEntity criteria : calendar.getCriteria()) {
                ConfigurationDtoProcessCalendarCriteria criteriaDto = new ConfigurationDtoProcessCalendarCriteria();
                criteriaDto.setVariableId(criteria.getVariableId());
                // Unlike the create type, a criterion's type and operator are not null-checked, so
                // each criterion must have both set.
                criteriaDto.setType(criteria.getType().name());
                criteriaDto.setOperator(criteria.getOperator().name());
                // The criterion value is copied as stored, with no conversion.
                criteriaDto.setValue(criteria.getValue());
                dto.getCriteria().getList().add(criteriaDto);
            }
        }
        // A null or empty share collection leaves the DTO's share list as created.
        if (CollectionUtils.isNotEmpty(calendar.getShares())) {
            for (ProcessCalendarShareEntity share : calendar.getShares()) {
                ConfigurationDtoCalendarShare shareDto = new ConfigurationDtoCalendarShare();
                // The user and the group are mapped independently, so a share DTO may name a user,
                // a group or both, with null for an unset side.
                shareDto.setUser(share.getUser() != null ? share.getUser().getUserName() : null);
                shareDto.setGroup(share.getGroup() != null ? share.getGroup().getName() : null);
                dto.getShares().getList().add(shareDto);
            }
        }
        return dto;
    }
}
