/*
 * Describes a calendar built from processes of one process definition, narrowed by a list of
 * criteria. It holds templates for entry names and descriptions, the ids of the variables that
 * give start and end times, a duration, an all-day flag and flags for workdays, Saturdays and
 * holidays. Its template and timing fields match those of ConfigurationDtoViewCalendar.
 */
package com.valdador.pwfl.configuration.dto.calendar.processcalendar;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A calendar that shows processes.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoProcessCalendar extends ConfigurationDtoConfigObject {

    private String name;
    private String owner;
    private String color;
    /**
     * The process definition is referred to by id, as a string.
     */
    private String processDefId;
    private String processCreateType;
    /**
     * These three flags start false with the no-argument constructor.
     */
    private boolean allowWorkdays;
    private boolean allowSaturdays;
    private boolean allowHolidays;
    /**
     * Each criterion holds a variable id, a type, an operator and a value, all as strings.
     */
    private ConfigurationDtoContainer<ConfigurationDtoProcessCalendarCriteria> criteria = new ConfigurationDtoContainer<>();
    /**
     * There is one general template, then one each for day, week and month.
     */
    private String nameTemplate;
    private String nameTemplateDay;
    private String nameTemplateWeek;
    private String nameTemplateMonth;
    private String descriptionTemplate;
    /**
     * Start and end come from variables named by id.
     */
    private String variableIdStartDateTime;
    private String variableIdEndDateTime;
    /**
     * An Integer, so it stays null until set.
     */
    private Integer durationMinutes;
    private boolean allDay;
    private ConfigurationDtoContainer<ConfigurationDtoCalendarShare> shares = new ConfigurationDtoContainer<>();
}
