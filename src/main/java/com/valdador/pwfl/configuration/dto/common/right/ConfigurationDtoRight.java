package com.valdador.pwfl.configuration.dto.common.right;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A right of a user or group on a resource.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoRight extends ConfigurationDtoConfigObject {

    private Integer type;
    private String level;
    private String resourceId;
    private boolean group;
}
