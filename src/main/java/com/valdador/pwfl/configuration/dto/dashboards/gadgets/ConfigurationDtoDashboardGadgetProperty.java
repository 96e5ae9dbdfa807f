/*
 * Holds one name and value property of a gadget; the constructor passes the name up as the display
 * value too.
 */
package com.valdador.pwfl.configuration.dto.dashboards.gadgets;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A property of a gadget.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDashboardGadgetProperty extends ConfigurationDtoConfigObject {

    private String name;
    private String value;

    public ConfigurationDtoDashboardGadgetProperty(String name, String value) {
        super(name);
        this.name = name;
        this.value = value;
    }
}
