package com.valdador.pwfl.configuration.user;

import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGroup;

/**
 * Groups and their transfer form, by name; the exporter adds the group's rights.
 */
public class ConfigurationDtoGroupConverter {

    public static ConfigurationDtoGroup convertToDto(UserGroup group) {
        return new ConfigurationDtoGroup(group.getName());
    }

    public static UserGroup convertToEntity(ConfigurationDtoGroup dto) {
        return new UserGroup(dto.getName());
    }
}
