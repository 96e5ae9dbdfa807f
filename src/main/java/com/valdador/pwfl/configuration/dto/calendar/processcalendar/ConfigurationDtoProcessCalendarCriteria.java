package com.valdador.pwfl.configuration.dto.calendar.processcalendar;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A condition on the processes that a process calendar shows.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoProcessCalendarCriteria extends ConfigurationDtoConfigObject {

    private String variableId;
    private String type;
    private String operator;
    private String value;
}
