/*
 * Describes one entry of a favourites set: its name, type, parameter, counting flag, display mode,
 * position and whether it opens in a new window.
 */
package com.valdador.pwfl.configuration.dto.favourites;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An element of a favourites set.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoElement extends ConfigurationDtoConfigObject {

    private String name;
    private String type;
    private String parameter;
    /**
     * A Boolean, so it can be null, while newWindow is a primitive that starts false.
     */
    private Boolean counted;
    private String displayNameMode;
    private Integer position;
    private boolean newWindow;

    /**
     * The display value is a separate argument from name.
     */
    public ConfigurationDtoElement(String displayValue, String name, String type, String parameter, Boolean counted, String displayNameMode,
                                   Integer position, boolean newWindow) {
        super(displayValue);
        this.name = name;
        this.type = type;
        this.parameter = parameter;
        this.counted = counted;
        this.displayNameMode = displayNameMode;
        this.position = position;
        this.newWindow = newWindow;
    }
}
