package com.valdador.pwfl.configuration.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * How a node of the configuration tree is shown and chosen: its label, whether it is selected, may be selected, overrides what the system has, and whether its properties are shown.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoMetadata {

    private String displayValue;
    private boolean selected = true;
    private boolean selectable = true;
    private boolean canBeOverride = true;
    private boolean displayProperties = true;
    private boolean hidden = false;
    private boolean configObject = true;
}
