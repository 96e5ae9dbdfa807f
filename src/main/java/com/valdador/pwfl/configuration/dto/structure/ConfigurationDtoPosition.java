/*
 * Describes a position linked to the position above it, its organisational unit and the process
 * roles it plays. Equality and hash code use the symbol alone, so two positions with one symbol
 * match even if their names differ.
 */
package com.valdador.pwfl.configuration.dto.structure;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A position in the organisational structure.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "symbol", callSuper = false)
public class ConfigurationDtoPosition extends ConfigurationDtoConfigObject {

    private String symbol;
    private String name;
    private ConfigurationDtoPosition higherPosition;
    private ConfigurationDtoOrgUnit organizationalUnit;
    /**
     * Created with the object, so the roles container is not null after construction.
     */
    private ConfigurationDtoContainer<ConfigurationDtoRole> roles = new ConfigurationDtoContainer<>();

    public ConfigurationDtoPosition(String symbol, String name) {
        super(symbol);
        this.symbol = symbol;
        this.name = name;
    }
}
