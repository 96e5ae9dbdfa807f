/*
 * Carries one variable of a search view, with two values, a position, search mode, sort type and
 * flags. Every field is a string, so nothing is parsed or checked here.
 */
package com.valdador.pwfl.configuration.dto.view;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A variable of a search view.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoViewVariable extends ConfigurationDtoConfigObject {

    private String name;
    private String value;
    private String value2;
    private String active;
    private String position;
    private String searchMode;
    private String sortType;
    private String uppercase;
}
