package com.valdador.pwfl.configuration.dto.calendar;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A user or group that a calendar is shared with, with the level of the share.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoCalendarShare extends ConfigurationDtoConfigObject {

    private String user;
    private String group;
    private String permissionLevel;
}
