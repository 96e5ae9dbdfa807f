/*
 * Describes an organisational unit linked to its parent unit and its director's position. Two
 * units are equal when their symbols are, whatever their other fields hold.
 */
package com.valdador.pwfl.configuration.dto.structure;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An organisational unit.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "symbol", callSuper = false)
public class ConfigurationDtoOrgUnit extends ConfigurationDtoConfigObject {

    private String symbol;
    private String name;
    private ConfigurationDtoOrgUnit higherOrganizationalUnit;
    private ConfigurationDtoPosition directorPosition;

    /**
     * Passes the symbol to the parent constructor and keeps both values here.
     */
    public ConfigurationDtoOrgUnit(String symbol, String name) {
        super(symbol);
        this.symbol = symbol;
        this.name = name;
    }
}
