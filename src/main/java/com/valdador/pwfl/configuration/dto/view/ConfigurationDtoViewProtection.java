package com.valdador.pwfl.configuration.dto.view;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A user or group that a search view is shared with.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoViewProtection extends ConfigurationDtoConfigObject {

    private String shareUserId;
    private String isGroup;
}
