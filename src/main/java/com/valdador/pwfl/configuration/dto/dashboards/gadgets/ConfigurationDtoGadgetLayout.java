/*
 * Places a gadget by column and row, with a width and a height.
 */
package com.valdador.pwfl.configuration.dto.dashboards.gadgets;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The place of a gadget on its dashboard.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoGadgetLayout extends ConfigurationDtoConfigObject {

    /**
     * All four are Integer values, so each stays null until set.
     */
    private Integer column;
    private Integer row;
    private Integer width;
    private Integer height;
}
