/*
 * Describes a user's own calendar: its name, owner, colour, the resource groups it uses and its
 * shares.
 */
package com.valdador.pwfl.configuration.dto.calendar.usercalendar;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A calendar of a user.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoUserCalendar extends ConfigurationDtoConfigObject {

    private String name;
    private String owner;
    private String color;
    /**
     * A plain List that is not initialised, so it is null until set, unlike shares, which starts
     * as an empty container.
     */
    private List<String> resourceGroups;
    private ConfigurationDtoContainer<ConfigurationDtoCalendarShare> shares = new ConfigurationDtoContainer<>();
}
